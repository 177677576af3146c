/*
 * Turns a ZiaTalosHttpRequest into an Apache HttpClient request and executes it on the client
 * given to the constructor. executeRequest hands the request to formRequestObject, which picks the
 * request class from the method, builds the URI with the query parameters, asks getHttpEntity for
 * a body when the request can carry one, and then copies the headers. getHttpEntity chooses how
 * the data is encoded from the MIME type alone. The HttpResponse comes back unread, so consuming
 * and releasing its entity is left to the caller.
 */
package com.zoho.zia.ziatalos.sdk.utils;

import com.zoho.zia.ziatalos.sdk.Exceptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import shaded.org.apache.commons.io.IOUtils;
import shaded.org.apache.http.HttpEntity;
import shaded.org.apache.http.HttpResponse;
import shaded.org.apache.http.NameValuePair;
import shaded.org.apache.http.client.HttpClient;
import shaded.org.apache.http.client.entity.UrlEncodedFormEntity;
import shaded.org.apache.http.client.methods.HttpDelete;
import shaded.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import shaded.org.apache.http.client.methods.HttpGet;
import shaded.org.apache.http.client.methods.HttpHead;
import shaded.org.apache.http.client.methods.HttpPost;
import shaded.org.apache.http.client.methods.HttpPut;
import shaded.org.apache.http.client.methods.HttpRequestBase;
import shaded.org.apache.http.client.utils.URIBuilder;
import shaded.org.apache.http.entity.ByteArrayEntity;
import shaded.org.apache.http.entity.ContentType;
import shaded.org.apache.http.entity.StringEntity;
import shaded.org.apache.http.entity.mime.MultipartEntityBuilder;
import shaded.org.apache.http.message.BasicNameValuePair;
import shaded.org.json.JSONObject;

public class ZiaTalosConnectionManager {

    private static final String TEXT_PLAIN = "text/plain";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    private static final String APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded";
    /**
     * Used for every request this manager sends; it is stored as given, with no null check.
     */
    private HttpClient httpClient;

    public ZiaTalosConnectionManager(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * An unsupported method fails in formRequestObject before anything is sent; IOException covers
     * both a malformed URL, rewrapped there, and transport failures from execute.
     */
    public HttpResponse executeRequest(ZiaTalosHttpRequest ziaTalosHttpRequest) throws IOException, Exceptions.InvalidHttpMethodException {
        return httpClient.execute(formRequestObject(ziaTalosHttpRequest));
    }

    private HttpRequestBase formRequestObject(ZiaTalosHttpRequest httpRequest) throws IOException, Exceptions.InvalidHttpMethodException {
        HttpRequestBase httpRequestBase;
        // DELETE becomes an HttpDelete, and DELETE_W_BODY an entity-enclosing request whose
        // method is DELETE.
        switch (httpRequest.getHttpMethod()) {
            case GET:
                httpRequestBase = new HttpGet();
                break;
            case PUT:
                httpRequestBase = new HttpPut();
                break;
            case HEAD:
                httpRequestBase = new HttpHead();
                break;
            case POST:
                httpRequestBase = new HttpPost();
                break;
            case DELETE:
                httpRequestBase = new HttpDelete();
                break;
            case DELETE_W_BODY:
                // HttpDelete cannot hold an entity, so this anonymous entity-enclosing subclass
                // reports DELETE as its method and lets the instanceof check below attach a body.
                httpRequestBase = new HttpEntityEnclosingRequestBase() {
                    @Override
                    public String getMethod() {
                        return HttpDelete.METHOD_NAME;
                    }
                };
                break;
            // Reached for any method constant not listed above. A null method never gets here,
            // because switching on null throws NullPointerException first, and build() rejects
            // null methods.
            default:
                throw new Exceptions.InvalidHttpMethodException(httpRequest.getHttpMethod() + " is not a valid HTTP method");
        }
        URI uri;
        try {
            // Parameters are appended to any query the URL already has: url "/p?a=1" with params
            // {b=2} gives "/p?a=1&b=2". Their order follows the map's iteration order.
            if (httpRequest.getRequestParams().isEmpty()) {
                uri = new URIBuilder(httpRequest.getUrl()).build();
            } else {
                List<NameValuePair> nameValuePairList = new ArrayList<>();
                httpRequest.getRequestParams().forEach((k, v) -> nameValuePairList.add(new BasicNameValuePair(k, v)));
                uri = new URIBuilder(httpRequest.getUrl()).addParameters(nameValuePairList).build();
            }
        } catch (URISyntaxException e) {
            // The checked URISyntaxException is rewrapped, with the original as cause, so callers
            // handle only IOException.
            throw new IOException(e.getMessage(), e);
        }
        httpRequestBase.setURI(uri);
        // Only POST, PUT and DELETE_W_BODY produce an entity-enclosing request. GET, HEAD and
        // DELETE are sent without a body, and their content type and data are never read.
        if (httpRequestBase instanceof HttpEntityEnclosingRequestBase) {
            HttpEntity httpEntity = getHttpEntity(httpRequest.getContentType(), httpRequest.getData());
            ((HttpEntityEnclosingRequestBase) httpRequestBase).setEntity(httpEntity);
        }
        // setHeader replaces any earlier header with the same name rather than adding a second
        // one.
        httpRequest.getRequestHeaders().forEach(httpRequestBase::setHeader);
        return httpRequestBase;
    }

    /**
     * Dispatches on the MIME type alone, so contentType must be non-null for POST, PUT and
     * DELETE_W_BODY. Any charset it carries matters only in the default branch.
     */
    private HttpEntity getHttpEntity(ContentType contentType, Object data) throws IOException {
        switch (contentType.getMimeType()) {
            case TEXT_PLAIN:
                // data is turned into bytes by ObjectSerializerUtil, and the fixed TEXT_PLAIN
                // constant, not the given contentType, labels the entity.
                return new ByteArrayEntity(ObjectSerializerUtil.serialize(data), ContentType.TEXT_PLAIN);
            case APPLICATION_OCTET_STREAM:
                // data must be a File, else ClassCastException. The whole file is read into memory
                // now and its stream is closed by try-with-resources, so the byte-array entity can
                // be resent.
                try (FileInputStream fileInputStream = new FileInputStream((File) data)) {
                    return new ByteArrayEntity(IOUtils.toByteArray(fileInputStream), ContentType.APPLICATION_OCTET_STREAM);
                }
            case MULTIPART_FORM_DATA:
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                // Three data shapes are accepted: a File becomes one part named "file" carrying
                // the file's name, a FileInputStream one part named "stream", and anything else is
                // treated as a Map of part names to values.
                if (data instanceof File) {
                    // The stream stays open: the entity reads it only when the request is sent.
                    FileInputStream fileInputStream = new FileInputStream((File) data);
                    multipartEntityBuilder.addBinaryBody("file", fileInputStream, ContentType.APPLICATION_OCTET_STREAM, ((File) data).getName());
                } else if (data instanceof FileInputStream) {
                    // No file name is given for this part.
                    multipartEntityBuilder.addBinaryBody("stream", (FileInputStream) data);
                } else {
                    ((Map) data).forEach((BiConsumer<String, Object>) (k, v) -> {
                        if (v instanceof File) {
                            multipartEntityBuilder.addBinaryBody(k, (File) v);
                        } else {
                            multipartEntityBuilder.addTextBody(k, (String) v);
                        }
                    });
                }
                return multipartEntityBuilder.build();
            case APPLICATION_FORM_URLENCODED:
                // data.toString() must be JSON object text whose values are all strings: {"a":"1"}
                // yields the form body a=1, while {"a":1} fails with ClassCastException because
                // get returns a number.
                JSONObject jsonObject = new JSONObject(data.toString());
                List<BasicNameValuePair> basicNameValuePairs = new ArrayList<>();
                jsonObject.keys().forEachRemaining(key -> basicNameValuePairs.add(new BasicNameValuePair(key, (String) jsonObject.get(key))));
                return new UrlEncodedFormEntity(basicNameValuePairs);
            default:
                // Every other MIME type sends data.toString() encoded as UTF-8, and the header
                // carries the full contentType text, charset included, e.g. application/json;
                // charset=UTF-8.
                StringEntity stringEntity = new StringEntity(data.toString(), "UTF-8");
                stringEntity.setContentType(contentType.toString());
                return stringEntity;
        }
    }
}
