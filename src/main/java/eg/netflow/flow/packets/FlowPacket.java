/*
 * Contract for a decoded packet that pushes its flows into a FlowStorageManager.
 */
package eg.netflow.flow.packets;

import eg.netflow.flow.collector.FlowStorageManager;

public interface FlowPacket
{
	public void saveFlows(FlowStorageManager fm);

}
