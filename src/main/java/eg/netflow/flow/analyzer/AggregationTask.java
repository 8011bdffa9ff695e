package eg.netflow.flow.analyzer;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * One grouping of one device's records, run on a thread of its own: submit() queues a record
 * without blocking, run() turns each queued record into an aggregate item and hands it to the
 * aggregator's method for the task's component type.
 */
public abstract class AggregationTask {

	static Logger logger = Logger.getLogger(AggregationTask.class.getName());

	private final Aggregator aggregator;
	private final AggregationType aggregationType;
	private final ComponentType componentType;
	private final LinkedBlockingQueue<FlowRecord> queue = new LinkedBlockingQueue<FlowRecord>();

	public AggregationTask(Aggregator aggregator, AggregationType aggregationType, ComponentType componentType) {
		this.aggregator = aggregator;
		this.aggregationType = aggregationType;
		this.componentType = componentType;
	}

	public abstract AggregateItem createAggregateItem(FlowRecord record);

	public void submit(FlowRecord record) {
		queue.offer(record);
	}

	public void run() throws InterruptedException {
		while (true) {
			FlowRecord record = queue.take();
			try {
				AggregateItem item = createAggregateItem(record);
				switch (componentType) {
				case NETFLOW:
					aggregator.netflowProcess(item);
					break;
				case HDX_APPFLOW:
					aggregator.HDXAppflowProcess(item, record.getHDXTemplateType());
					break;
				case WEB_APPFLOW:
					aggregator.WebAppflowProcess(item, record.getWebTemplateType());
					break;
				}
			} catch (RuntimeException e) {
				logger.error(aggregationType + " - unable to aggregate a record: " + e, e);
			}
		}
	}

	public void reset() {
		aggregator.reset();
	}

	public Aggregator getAggregator() {
		return aggregator;
	}

	public AggregationType getAggregationType() {
		return aggregationType;
	}

	public ComponentType getComponentType() {
		return componentType;
	}
}
