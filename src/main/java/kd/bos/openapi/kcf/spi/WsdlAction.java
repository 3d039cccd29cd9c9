package kd.bos.openapi.kcf.spi;

import kd.bos.openapi.api.model.ServiceApiData;

/**
 * Writes the WSDL document of an API for the given SOAP version ("soap11" or "soap12").
 */
public interface WsdlAction {

	/**
	 * Returns the whole WSDL document as text for one API.
	 */
	String execute(ServiceApiData serviceApiData, String soapVersion);
}
