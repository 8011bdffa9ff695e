package eg.netflow.flow.analyzer;

/** One key=value line of an ini section. */
public class Rule {
	public String key;
	public String value;

	public Rule(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
