package com.ibm.rcp.provisioning.internal.utils;

import com.ibm.rcp.provisioning.internal.messages.Messages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Based upon SaxParser to get information and format for Merging manifest files.
 * 
 */
public class MergeErrorHandler implements ErrorHandler {
	/**
	 * Class name for logging.
	 */
	private static final String CLASS_NAME = ProvisioningManifestUtils.class.getName();

	/**
	 * Package name.
	 */
	private static final String PKG_NAME = ProvisioningManifestUtils.class
			.getPackage().getName();

	/**
	 * Logger.
	 */
	private static Logger LOGGER = Logger.getLogger(PKG_NAME);
	
	/**
	 * Only appears in logged messages; it stays null until setSourceInfo is called, and then null
	 * is bound into the message.
	 */
	private String sourceInfo;

	/**
	 * Merge - ErrorHandler constructor
	 */
	public MergeErrorHandler() {
		super();
	}

	/**
	 * @param e the parse error
	 * @throws SAXException
	 * 
	 */
	public void error(SAXParseException e) throws SAXException {
		// Recoverable errors are only logged, so parsing goes on.
		logExceptionInfo(Messages.MergeManifests_XMLParserError, "error", e); //$NON-NLS-1$
	}

	/**
	 * Logs the fatal error and rethrows it.
	 * @param e the fatal parse error
	 * 
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		logExceptionInfo(Messages.MergeManifests_XMLParserFatalError, "fatalError", //$NON-NLS-1$
				e);
		// Rethrowing stops the parse; the caller sees the same exception after it has been logged.
		throw e;
	}

	/**
	 * @param e the parse warning
	 * 
	 */
	public void warning(SAXParseException e) throws SAXException {
		// Warnings are only logged and never stop the parse.
		logExceptionInfo(Messages.MergeManifests_XMLParserWarning, "warning", e); //$NON-NLS-1$
	}
	
	/**
	 * Standard report for Merge
	 * @param String - message
 	 * @param String - method
	 */
	private void logExceptionInfo(String message, String method, SAXParseException e) {
        // Skips building the message when INFO is disabled, so nothing of the error is recorded at
        // all at higher log levels.
        if (LOGGER.isLoggable(Level.INFO)) {
            // The message expects three arguments in order: source, line number, column number.
            String msg = NLS.bind(message, new Object[] {
            		sourceInfo, new Integer(e.getLineNumber()), new Integer(e.getColumnNumber()) });
            LOGGER.logp(Level.INFO, CLASS_NAME, method, msg, e);
        }

	}

	/**
	 * @return the sourceInfo
	 */
	public String getSourceInfo() {
		return sourceInfo;
	}

	/**
	 * @param sourceInformation the sourceInfo to set
	 */
	public void setSourceInfo(String sourceInformation) {
		this.sourceInfo = sourceInformation;
	}

	
}
