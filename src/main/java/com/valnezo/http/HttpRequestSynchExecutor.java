/*
 * Performs one blocking HTTP request with the Apache HttpClient and returns the response body as a
 * string. A new UTF-8 client is created for each call and shut down in the finally block. A
 * non-empty map of POST values sends a form-encoded POST, and anything else sends a GET. Protocol
 * and I/O failures give null instead of a body.
 */
package com.valnezo.http;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpRequestSynchExecutor {

	
	
	
	public static String executeRequest(String address, HashMap<String, String> postValues, Context context) {
		
        HttpParams params = new BasicHttpParams();                       
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);  
	    HttpProtocolParams.setContentCharset(params, "utf-8");	    
	    HttpProtocolParams.setHttpElementCharset(params,  HTTP.UTF_8);
	    
	    HttpClient httpclient = new DefaultHttpClient(params);        
        httpclient.getParams().setParameter("http.protocol.content-charset", HTTP.UTF_8);
                
        try {
            HttpResponse response;      
            // POST is chosen only for a non-null, non-empty map; null and empty maps both fall
            // through to a plain GET.
            if(postValues!=null)
            {
            	if(postValues.size()>0)
	            {
            		HttpPost httppost = new HttpPost(address);
            		
            		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            	    
            		Iterator<Map.Entry<String, String>> postIterator =  postValues.entrySet().iterator();
            		
            	    while(postIterator.hasNext())
            	    {
            	    	Map.Entry<String, String> pairs = postIterator.next();            	    	
            	        nameValuePairs.add(new BasicNameValuePair(pairs.getKey(), pairs.getValue()));
            	    }

            	    // Values are form-encoded as UTF-8, and the HashMap's iteration order decides
            	    // the field order.
            	    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));

            	    response = httpclient.execute(httppost);
	            }
	            else
	            {
	            	HttpGet httpget = new HttpGet(address);
	            	
	            	response = httpclient.execute(httpget);
	            }
            }
            else
            {
            	HttpGet httpget = new HttpGet(address); 
            	
            	response = httpclient.execute(httpget);
            }     
            
    		                    
            // The status code is not examined, so whatever body the server sends is read and
            // returned.
            InputStream is = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is));

            String line = null;
            String s = "";   

            while ((line = reader.readLine()) != null)
            {
            	// readLine strips line terminators, so every line, including the last, comes back
            	// ending in a single "\n". For example, "a\r\nb" becomes "a\nb\n", and an empty
            	// body gives "".
            	s += line + "\n";
            }           
            reader.close();

            return s;
            
        } catch (ClientProtocolException e) {
            // Any protocol or I/O failure, from connecting through reading, is reported as null,
            // which callers use to tell failure from an empty body.
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on both the return and the exception paths, releasing the connections of this
            // call's client.
            httpclient.getConnectionManager().shutdown();
        }
    }
	
	

	

	
	
	
}
