/*
 * Keeps the state of one open API call bound to the current thread: the servlet request and
 * response, the call URL, the parsed parameters, the raw input and output text, a result object
 * and an async request id. A caller builds an instance and registers it with set. After that, the
 * static accessors read or write the instance bound to that thread. When nothing is bound, getters
 * return null, an empty value, zero or a fresh object, and setters do nothing. Request headers are
 * only filled in once setOpenApiData runs. close empties the collections and unbinds the context
 * at the end of a call.
 */
package kd.bos.openapi.kcf.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.kcf.result.StreamData;

/**
 * Parameter information preserved
 * 
 */
public class OpenApiContext {
    
    private static Log LOGGER = LogFactory.getLog(OpenApiContext.class);

    /**
     * One context per thread; every static accessor goes through this binding, so work done on
     * another thread sees no context.
     */
    private static final ThreadLocal<OpenApiContext> threadLocal = new ThreadLocal<OpenApiContext>();
    
    private HttpServletRequest request;
    private HttpServletResponse response;
    /**
     * Holds parameter values, stream data and any other named data; only keys added through
     * addParameter are also listed in parametersList.
     */
    private Map<String, Object> contextMap = new HashMap<String, Object>();
    /**
     * Parameter names in the order they were added; a repeated key appears twice here while the
     * map keeps only its last value.
     */
    private ArrayList<String> parametersList = new ArrayList<String>();
    private OpenApiResult  openApiResult;
    private String url;
    private Throwable exception;
    private int modelTimeCost;
    private OpenApiData openApiData;
    private String inputParameter;
    private String outputParameter;
    private long asyncReqId;
    // http request headers.
    private Map<String, String> requestHeaders = new HashMap<>(1);
    
    public OpenApiContext(HttpServletRequest request, HttpServletResponse response,String url) {
        this.request = request;
        this.response = response;
        this.url=url;
        // Created up front so that getResult never returns null for a bound context.
        this.openApiResult= new OpenApiResult();
    }
    
    /**
     * Add requested parameter data
     * 
     * @param key
     * @param value
     */
    public static void addParameter(String key, Object value) {
    	 OpenApiContext context= getContext();
         if (context!=null) {
        	 context.parametersList.add(key);
             context.put(key, value); 
         }
    }
    
    /**
     * All the requested parameters
     * 
     * @return
     */
    public static ArrayList<String> getParameters() {
    	 OpenApiContext openApiContext = getContext();
         return openApiContext!=null ? openApiContext.parametersList:null;
    }
    
    public static void set(OpenApiContext openApiContext) {
        threadLocal.set(openApiContext);
    }
    
    public static OpenApiContext getContext() {
        return threadLocal.get();
    }
    
    public static HttpServletRequest getRequest() {
    	 OpenApiContext openApiContext = getContext();
         return openApiContext!=null ? openApiContext.request:null;
    }
    
    public static OpenApiResult getResult() {
   	     OpenApiContext openApiContext = getContext();
         // With no bound context a new throwaway result is returned, so anything written to it is
         // lost.
         return openApiContext!=null ? openApiContext.openApiResult : new OpenApiResult();
    }
    
    public static HttpServletResponse getResponse() {
      	 OpenApiContext openApiContext = getContext();
         return openApiContext!=null ?  openApiContext.response:null;
    }
    
    public static OpenApiData getOpenApiData() {
    	OpenApiContext openApiContext = getContext();
    	return openApiContext!=null ?  openApiContext.openApiData : null;
    }
    
    public static void setOpenApiData(OpenApiData openApiData) {
    	 OpenApiContext openApiContext = getContext();
         if (openApiContext!=null) {
        	 openApiContext.openApiData =openApiData;
        	 // Headers depend on both the request and the API's default headers, so they are
        	 // rebuilt whenever the API data changes; this must follow the assignment because
        	 // setRequestHeaders reads the data back through getOpenApiData.
        	 setRequestHeaders();
         }  
    }

    public static Map<String, String> getRequestHeaders() {
        OpenApiContext openApiContext = getContext();
        // A fresh empty map when unbound lets getRequestHeader return null instead of failing.
        return openApiContext != null ? openApiContext.requestHeaders : new HashMap<>(1);
    }

    public static String getRequestHeader(String header) {
        // Exact-key HashMap lookup, so it matches only the header name as the container reported
        // it.
        return getRequestHeaders().get(header);
    }

    private static void setRequestHeaders() {
        OpenApiContext openApiContext = getContext();
        if (openApiContext != null) {
            // Replaces the map instead of merging, so headers gathered earlier are dropped.
            openApiContext.requestHeaders = ParameterHelper.getHttpHeaders(openApiContext.request);
            OpenApiData openApiData = getOpenApiData();
            if (null == openApiData) {
                return;
            }
            Map<String, String> openApiDefaultHeaders = openApiData.getDefaultHeaders();
            if (openApiDefaultHeaders != null) {
                for (Map.Entry<String, String> item : openApiDefaultHeaders.entrySet()) {
                    // A header sent by the client wins over a default; e.g. client "X-A: 1" with
                    // defaults {X-A=2, X-B=3} gives X-A=1, X-B=3.
                    openApiContext.requestHeaders.putIfAbsent(item.getKey(), item.getValue());
                }
            }
        }
    }

    public static void setStreamData(StreamData streamData) {
        OpenApiContext openApiContext = getContext();
        if (openApiContext!=null) {
            // Stored under a fixed key in contextMap, so setData with the same key overwrites it
            // and close clears it.
            openApiContext.put("OpenApi.StreamData", streamData);
        }   
    }
    
    public static StreamData getStreamData() {
        OpenApiContext openApiContext = getContext();
        return (StreamData)(openApiContext!=null ? openApiContext.get("OpenApi.StreamData") : null);
    }
    
    public static  Map<String, Object> contextMap() {
        OpenApiContext openApiContext = getContext();
        // Returns the live map, so changes made through it change the context itself.
        return openApiContext!=null ? openApiContext.contextMap : null;
    }
    
    /**
     * storage data
     * @param key
     * @param value
     * @return
     */
    public static OpenApiContext setData(String key,Object value) {
    	 OpenApiContext openApiContext = getContext();
         if (openApiContext!=null) {
             // Unlike addParameter, the key is not recorded in parametersList; the result is null
             // when no context is bound.
             openApiContext.put(key, value);
         }   
         return openApiContext;
    }
    
    public static Object getData(String key) {
         OpenApiContext openApiContext = getContext();
         return  openApiContext!=null ? getContext().get(key) : null;
    }
    
    /**
     * destroy data
     */
    public static void close() {
        try {
            OpenApiContext openApiContext = getContext();
            if (openApiContext!=null) {
            	// Emptied as well as unbound, so a caller still holding the map or list from
            	// contextMap() or getParameters() sees them empty.
            	openApiContext.contextMap.clear();
            	openApiContext.parametersList.clear();
                remove();
            }
        } catch (Exception ex) {
            // Failures are only logged, so cleanup never throws out of the caller's finishing
            // code.
            LOGGER.error("An error occurred while releasing the OpenApiContext:" +ex.getMessage(), ex);
        }
       
    }

    /**
     * Get input parameters
     * 
     * @return
     */
    public static String getInputParameter() {
        OpenApiContext openApiContext = getContext();
        // An empty string when unbound, but a bound context whose input was never set returns
        // null.
        return openApiContext != null ? openApiContext.inputParameter : "";
    }
    
    /**
     * Get output parameters
     * 
     * @return
     */
    public static String getOutputParameter() {
        OpenApiContext openApiContext = getContext();
        return openApiContext != null ? openApiContext.outputParameter : "";
    }
    
    public static void setInputParameter(String inputParameter) {
        OpenApiContext openApiContext = getContext();
        if (openApiContext != null) {
        	openApiContext.inputParameter = inputParameter;
        }
    }
    
    public static void setOutputParameter(String outputParameter) {
        OpenApiContext openApiContext = getContext();
        if (openApiContext != null) {
        	openApiContext.outputParameter = outputParameter;
        }
    }

    public static long getAsyncReqId() {
        OpenApiContext openApiContext = getContext();
        // Zero stands for no id when no context is bound.
        return openApiContext != null ? openApiContext.asyncReqId : 0;
    }
    
    public static void setAsyncReqId(long asyncReqId) {
         OpenApiContext openApiContext = getContext();
         if (openApiContext != null) {
         	openApiContext.asyncReqId = asyncReqId;
         }
     }

    private void put(String key, Object value) {
        contextMap.put(key, value);
    }

    private Object get(String key) {
        return contextMap.get(key);
    }

    /**
     * Only unbinds the context; unlike close it leaves the map and list contents in place.
     */
    public static void remove() {
        threadLocal.remove();
    }

	/**
	 * Instance-level accessors, reached through getContext() rather than statically.
	 */
	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public String getUrl() {
		return url;
	}

	public int getModelTimeCost() {
		return modelTimeCost;
	}

	public void setModelTimeCost(int modelTimeCost) {
		this.modelTimeCost = modelTimeCost;
	}

}
