package eg.netflow.flow.analyzer;

import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates the aggregate items of one task, by component type.
 */
public abstract class Aggregator {

	public abstract Aggregator getInstance();

	public abstract void reset();

	public abstract void netflowProcess(AggregateItem item);

	public abstract void HDXAppflowProcess(AggregateItem item, TemplateType templateType);

	public abstract void WebAppflowProcess(AggregateItem item, TemplateType templateType);

	/** The first n items of the list in their natural order. */
	public List<AggregateItem> getTopN(int n, List<AggregateItem> list) {
		List<AggregateItem> sorted = new ArrayList<AggregateItem>(list);
		java.util.Collections.sort(sorted);
		return sorted.subList(0, Math.min(n, sorted.size()));
	}

	/** Every item held, handed out once. */
	public List<AggregateItem> getOriginalList() {
		return new ArrayList<AggregateItem>();
	}
}
