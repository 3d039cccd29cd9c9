// Stand-in for the platform's WSDL writer: a small WSDL naming the API's namespace, method and SOAP version.
package kd.bos.openapi.standin;

import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.spi.WsdlAction;

public class StandinWsdlAction implements WsdlAction {

	@Override
	public String execute(ServiceApiData api, String soapVersion) {
		String method = StringUtil.isNotEmpty(api.getWsMethodName()) ? api.getWsMethodName() : api.getMethodName();
		String soapNs = "soap12".equals(soapVersion) ? "http://schemas.xmlsoap.org/wsdl/soap12/"
				: "http://schemas.xmlsoap.org/wsdl/soap/";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"" + soapNs
				+ "\" xmlns:tns=\"" + api.getNamespace() + "\" targetNamespace=\"" + api.getNamespace() + "\">\n"
				+ "  <wsdl:portType name=\"" + method + "PortType\"><wsdl:operation name=\"" + method + "\"/></wsdl:portType>\n"
				+ "  <wsdl:binding name=\"" + method + "Binding\" type=\"tns:" + method + "PortType\">\n"
				+ "    <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n"
				+ "    <wsdl:operation name=\"" + method + "\"><soap:operation soapAction=\"" + method + "\"/></wsdl:operation>\n"
				+ "  </wsdl:binding>\n</wsdl:definitions>\n";
	}
}
