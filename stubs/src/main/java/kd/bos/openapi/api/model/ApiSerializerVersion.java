// Stand-in for the platform's kd.bos.openapi.api.model.ApiSerializerVersion: the version a serializer plugin reports.
package kd.bos.openapi.api.model;

public class ApiSerializerVersion {
}
