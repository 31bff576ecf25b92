package com.platform.tool.upgrade.rbac.model;

import java.util.ArrayList;

/**
 * This class represents a consumer user.
 */
public class ConsumerUser {

	private String name;
	private ArrayList<String> consumerNames = new ArrayList<String>();

	public ConsumerUser(final String userName) {
		name = userName;
	}

	/**
	 * Add a consumer name to a consumer scoping entry. If the consumer <code>
	 * /CNS_123456/CNTX_234567</code> is a parent node of <code>
	 * /CNS_123456/CNTX_234567/CNTX_200000</code>, the child node is ignored.
	 * 
	 * @param consumerName The consumer name, /CNS_123456/CNTX_234567, for
	 * example.
	 */
	public void addConsumer(final String consumerName) {
		// The list never holds duplicates or an entry lying under another entry, and "/" covers
		// everything. Adding "/A/B" to ["/A"] is ignored. Adding "/A" to ["/A/B", "/A/C"] gives
		// ["/A"].
		for (int index = 0; index < consumerNames.size(); index++) {
			String consumer = consumerNames.get(index);
			// The ConsumerTrees.xml may contain duplicate consumer entries.
			if (consumer.equals(consumerName)) {
				return;
			} else if (consumer.equals("/")) {
				return;
			} else if (consumerName.startsWith(consumer)
			        && consumerName.charAt(consumer.length()) == '/') {
				return;
			} else if (consumer.startsWith(consumerName)
			        && consumer.charAt(consumerName.length()) == '/') {
				// Replace this entry with consumerName.
				consumerNames.set(index, consumerName);

				// Remove sub consumer names of consumerName.
				removeSubConsumers(index, consumerName);
				return;
			}
		}

		// The new name neither covers nor is covered by any entry.
		consumerNames.add(consumerName);
	}

	private void removeSubConsumers(final int fromIndex,
	        final String consumerName) {
		// Runs backwards so that removals do not shift indexes still to be visited. Entries at or
		// before fromIndex were already found unrelated to consumerName.
		for (int index = consumerNames.size() - 1; index > fromIndex; index--) {
			String consumer = consumerNames.get(index);
			if (consumer.startsWith(consumerName)
			        && consumer.charAt(consumerName.length()) == '/') {
				consumerNames.remove(index);
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * This method returns the consumer names concatenated with ",".
	 * 
	 * @return The consumer names.
	 */
	public String getContext() {
		// For example, ["/A", "/B/C"] gives "/A,/B/C", and an empty list gives "".
		String context = "";
		for (String consumer : consumerNames) {
			if (context.length() == 0) {
				context = consumer;
			} else {
				context += ("," + consumer);
			}
		}
		return context;
	}

	public ArrayList<String> getConsumerNames() {
		return consumerNames;
	}

}
