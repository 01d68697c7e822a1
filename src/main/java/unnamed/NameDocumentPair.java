/*
 * Holds a group name together with its JDOM document; neither has a setter, so both stay exactly
 * as passed to the constructor.
 */
package unnamed;

import org.jdom.Document;

final class NameDocumentPair {
	private String name;
	private Document document;

	public NameDocumentPair(String gpName, Document doc) {
		this.name = gpName;
		this.document = doc;
	}

	public final String getName() {
		return this.name;
	}

	public final Document getDocument() {
		return this.document;
	}
}
