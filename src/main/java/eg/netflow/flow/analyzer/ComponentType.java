package eg.netflow.flow.analyzer;

/** The kinds of component a router can be managed as (collector.component.<ip>#<type>). */
public enum ComponentType {
	NETFLOW, HDX_APPFLOW, WEB_APPFLOW
}
