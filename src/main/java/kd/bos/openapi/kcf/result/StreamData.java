package kd.bos.openapi.kcf.result;

/**
 * Stream data kept in the OpenApiContext under "OpenApi.StreamData".
 */
public class StreamData {
}
