// Stand-in for the platform's kd.bos.openapi.common.constant.RestSoapType: the kind of API call.
package kd.bos.openapi.common.constant;

public enum RestSoapType {
	REST, SOAP1_1, SOAP1_2
}
