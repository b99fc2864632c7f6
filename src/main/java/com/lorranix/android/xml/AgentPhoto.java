package com.lorranix.android.xml;

/**
 * Photo of the agent in the brand's contact info ("agentPhoto").
 */
public class AgentPhoto extends Image {

	private static final long serialVersionUID = 1L;
}
