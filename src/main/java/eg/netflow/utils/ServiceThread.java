package eg.netflow.utils;

import org.apache.log4j.Logger;

/**
 * A named thread that runs exec() once, logging its title first and whatever exec() throws.
 */
public abstract class ServiceThread extends Thread {

	static Logger logger = Logger.getLogger(ServiceThread.class.getName());

	protected Object obj;
	private String title;

	public ServiceThread(Object obj, String title, String name) {
		super(name);
		this.obj = obj;
		this.title = title;
	}

	public abstract void exec() throws Throwable;

	@Override
	public void run() {
		logger.info(title);
		try {
			exec();
		} catch (Throwable t) {
			logger.error(getName() + " - " + title + " ended: " + t, t);
		}
	}
}
