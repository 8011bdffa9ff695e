package eg.netflow.flow.packets.v9;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The NetFlow v9 templates received from every exporter, one manager per process.
 */
public class TemplateManager {

	private static final TemplateManager templateManager = new TemplateManager();
	private final ConcurrentHashMap<String, Template> templates = new ConcurrentHashMap<String, Template>();

	public static TemplateManager getTemplateManager() {
		return templateManager;
	}

	public Template getTemplate(String routerIP, int templateId) {
		return templates.get(routerIP + "_" + templateId);
	}

	/** Parses one template record and replaces any older template of that id. */
	public void acceptTemplate(String routerIP, byte[] buf, int off) {
		Template template = new Template(routerIP, buf, off);
		templates.put(routerIP + "_" + template.getTemplateId(), template);
	}
}
