// Stand-in for the platform's kd.bos.openapi.api.CustomApiService: the name under which plugin calls are dispatched.
package kd.bos.openapi.api;

public interface CustomApiService {
}
