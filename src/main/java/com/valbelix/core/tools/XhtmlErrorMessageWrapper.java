package com.valbelix.core.tools;

/**
 * Encapsule le message d'erreur XHtml
 */
public class XhtmlErrorMessageWrapper {
	/** Message d'erreur au format HTML */
	protected String message;
	
	/**
	 * Constructeur du message d'erreur XHml
	 * @param message Message XHtml 
	 */	
	public XhtmlErrorMessageWrapper(String message) {
		this.message = message;
	}
	
	/**
	 * Ecrit la valeur convertie en chaine de caract&egrave;res
	 * @return Valeur du message pouvant &ecirc;tre &eacute;crite tel-quel 
	 */	
	@Override
	public String toString() {
		// The message is inserted without escaping, so it must already be valid XHTML.
		return "<div>" + message + "</div>";
	}
}
