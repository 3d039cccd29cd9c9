// Stand-in for the platform's kd.bos.openapi.common.spi.OpenApiDataServiceFactory: hands out the stand-in data services.
package kd.bos.openapi.common.spi;

public class OpenApiDataServiceFactory {

	private static final OpenApiDataService dataService = new OpenApiDataService();
	private static final OpenApiAsyncDataService asyncDataService = new OpenApiAsyncDataService();

	public static OpenApiDataService getOpenApiDataService() {
		return dataService;
	}

	public static OpenApiAsyncDataService getOpenApiAsyncDataService() {
		return asyncDataService;
	}
}
