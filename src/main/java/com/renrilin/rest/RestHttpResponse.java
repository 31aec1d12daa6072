/*
 * Wraps one HTTP response as an immutable snapshot: the status, the body text, three content
 * headers, a header multimap, the Set-Cookie cookies and the serializer/deserializer used to turn
 * the body into objects. The Apache constructor reads everything out of the client response once,
 * so later calls never touch the client response again; the other constructors build inline JSON
 * responses directly. Typed getters first check that the content type matches the serializer's
 * media type. They then hand the body, or the JSON under its top-level "data" key, to that
 * serializer. The assert methods compare the stored status and throw IllegalStateException on a
 * mismatch.
 */
package com.renrilin.rest;

import static javax.ws.rs.core.HttpHeaders.CONTENT_DISPOSITION;
import static javax.ws.rs.core.HttpHeaders.CONTENT_LENGTH;
import static javax.ws.rs.core.HttpHeaders.CONTENT_TYPE;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.rest.jackson.JsonSerializerDeserializer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class RestHttpResponse {

    private final int status;
    private final String body;
    private final String contentDisposition;
    /**
     * Header text as received, e.g. "123", never parsed as a number; null when the Apache response
     * lacks the header.
     */
    private final String contentLength;
    private final String contentType;
    /**
     * Every header name with all of its values in arrival order; getHeader looks names up exactly
     * as stored here.
     */
    private final Multimap<String, String> headers;
    /**
     * Keyed by cookie name; only Set-Cookie headers contribute entries.
     */
    private final Map<String, Cookie> cookies;
    private final IRestSerializerDeserializer serializerDeserializer;

    /**
     * Constructs a new response from an apache client HttpResponse.
     */
    public RestHttpResponse(HttpResponse response, IRestSerializerDeserializer serializerDeserializer) throws IOException {
        // The entity is read fully into a string here; with no entity the body becomes "", which
        // keeps the non-null body rule of the main constructor. An IOException from reading
        // propagates to the caller.
        this(response.getStatusLine().getStatusCode(),
                response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()),
                firstHeader(response, CONTENT_DISPOSITION),
                firstHeader(response, CONTENT_LENGTH),
                firstHeader(response, CONTENT_TYPE),
                convertHeaders(response.getAllHeaders()),
                getCookies(response.getAllHeaders()),
                serializerDeserializer);
    }

    /**
     * Main constructor: a null body, headers, cookies or serializer throws NullPointerException,
     * while the three content headers may be null.
     */
    public RestHttpResponse(int status, String body, String contentDisposition, String contentLength, String contentType,
                            Multimap<String, String> headers, Map<String, Cookie> cookies,
                            IRestSerializerDeserializer serializerDeserializer) {
        this.status = status;
        this.body = Objects.requireNonNull(body);
        this.contentDisposition = contentDisposition;
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.headers = Objects.requireNonNull(headers);
        this.cookies = Objects.requireNonNull(cookies);
        this.serializerDeserializer = Objects.requireNonNull(serializerDeserializer);
    }

    /**
     * Builds an inline JSON response with no headers.
     */
    public RestHttpResponse(int status, String body, Map<String, Cookie> cookies) {
        // Marks the response as inline JSON and sets the content length to the body's char count,
        // e.g. {"data":1} gives "10". A JsonSerializerDeserializer is supplied so the typed
        // getters work.
        this(status, body, "inline", String.valueOf(body.length()), MediaType.APPLICATION_JSON, ImmutableMultimap.of(), cookies, new JsonSerializerDeserializer());
    }

    public RestHttpResponse(int status, String body) {
        this(status, body, ImmutableMap.of());
    }

    /**
     * Copies each Apache header into the multimap, so a repeated name keeps all of its values.
     */
    private static Multimap<String, String> convertHeaders(Header[] headers) {
        Multimap<String, String> result = ArrayListMultimap.create();

        for (Header header : headers) {
            result.put(header.getName(), header.getValue());
        }

        return result;
    }

    /**
     * Parses each Set-Cookie header, with the name matched ignoring case, into a Cookie keyed by
     * its name. Two headers carrying the same cookie name make Collectors.toMap throw
     * IllegalStateException.
     */
    private static Map<String, Cookie> getCookies(Header[] headers) {
        return Arrays.stream(headers)
                .filter(header -> header.getName().equalsIgnoreCase(HttpHeaders.SET_COOKIE))
                .map(header -> Cookie.valueOf(header.getValue()))
                .collect(Collectors.toMap(Cookie::getName, Function.identity()));
    }

    /**
     * Gets the first header value for the given key.
     *
     * @return the header value, or <code>null</code> if the header has not been set
     */
    private static String firstHeader(HttpResponse response, String key) {
        // Index 0 is read only after containsHeader confirms at least one match.
        return response.containsHeader(key) ? response.getHeaders(key)[0].getValue() : null;
    }

    IRestSerializerDeserializer getDeserializer() {
        return serializerDeserializer;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    public String contentDisposition() {
        return contentDisposition;
    }

    public String contentLength() {
        return contentLength;
    }

    public String contentType() {
        return contentType;
    }

    /**
     * Returns the single value for the name and null when it is absent. Two or more values, e.g.
     * two Set-Cookie headers, throw IllegalStateException; use getHeaders for repeated names.
     */
    public String getHeader(String name) {
        Collection<String> values = headers.get(name);

        if (values.isEmpty()) {
            return null;
        }
        if (values.size() == 1) {
            return values.iterator().next();
        }

        throw new IllegalStateException("Multiple header values for " + name);
    }

    public Multimap<String, String> getHeaders() {
        return headers;
    }

    /**
     * Gets the cookie by name. Note, this method returns the <b>response</b> cookie, not the request
     * cookie.
     *
     * @return the cookie, or <code>null</code> if the cookie does not exist
     */
    public Cookie getCookie(String name) {
        return cookies.get(name);
    }

    /**
     * Parses the body and returns its top-level "data" member. A body that is not a JSON object
     * fails in Gson's getAsJsonObject, and a JSON null value, as in {"data":null}, comes back as
     * JsonNull rather than throwing.
     */
    public JsonElement getDataAsJsonElement() {
        JsonElement top = JsonParser.parseString(getBody());
        JsonElement data = top.getAsJsonObject().get("data");

        if (data == null) {
            throw new DebugRuntimeException("Rest resource response body has no 'data'!");
        }

        return data;
    }

    public JsonObject getDataAsJsonObject() {
        return getDataAsJsonElement().getAsJsonObject();
    }

    public JsonObject getBodyAsJsonObject() throws JsonParseException {
        return JsonParser.parseString(getBody()).getAsJsonObject();
    }

    public JsonArray getBodyAsJsonArray() {
        return JsonParser.parseString(getBody()).getAsJsonArray();
    }

    /**
     * Checks the content type, then deserializes the whole body into clazz; deserializer failures
     * are rethrown as DebugRuntimeException.
     */
    public <T> T getBody(Class<T> clazz) {
        validateContentTypeConsistency();

        try {
            return serializerDeserializer.deserialize(getBody(), clazz);
        } catch (IRestSerializerDeserializer.DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize body!", e);
        }
    }

    /**
     * Variant for generic targets, such as a parameterized List type, that a Class cannot express.
     */
    public <T> T getBody(Type typeOfT) {
        validateContentTypeConsistency();

        try {
            return serializerDeserializer.deserialize(getBody(), typeOfT);
        } catch (IRestSerializerDeserializer.DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize body!", e);
        }
    }

    /**
     * Like getBody(Class), but deserializes only the "data" member, after getDataAsString has
     * turned it back into text.
     */
    public <T> T getData(Class<T> clazz) {
        validateContentTypeConsistency();

        try {
            return serializerDeserializer.deserialize(getDataAsString(), clazz);
        } catch (IRestSerializerDeserializer.DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize 'data'!", e);
        }
    }

    public <T> T getData(Type typeOfT) {
        validateContentTypeConsistency();

        try {
            return serializerDeserializer.deserialize(getDataAsString(), typeOfT);
        } catch (IRestSerializerDeserializer.DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize 'data'!", e);
        }
    }

    /**
     * Both sides are lowercased first, so the comparison ignores case. A mismatch throws
     * IllegalStateException from checkState, e.g. "text/html" against application/json.
     */
    private void validateContentTypeConsistency() {
        String contentTypeLowerCase = contentType.toLowerCase();
        String mediaTypeLowerCase = serializerDeserializer.getMediaType().toString().toLowerCase();

        // The content type may carry parameters (e.g. a charset), so only the prefix is compared; a wildcard media type accepts any content type
        Preconditions.checkState(mediaTypeLowerCase.equals(MediaType.WILDCARD) || contentTypeLowerCase.startsWith(mediaTypeLowerCase), "The content type of this response is not consistent with the media type of the configured serializer/deserializer! contentTypeLowerCase=%s, mediaTypeLowerCase=%s", contentTypeLowerCase, mediaTypeLowerCase);
    }

    /**
     * Returns the "data" member as JSON text, e.g. {"data":{"a":1}} yields {"a":1}. Only a body
     * that does not parse is converted to DebugRuntimeException.
     */
    public String getDataAsString() {
        try {
            JsonObject body = getBodyAsJsonObject();
            return body.get("data").toString();
        } catch (JsonParseException e) {
            throw new DebugRuntimeException("Rest resource response body has no 'data'!", e);
        }
    }

    /**
     * Deserializes the whole body as an array of Error objects; unlike the typed getters it skips
     * the content-type check.
     */
    public List<Error> getErrors() {
        try {
            Error[] errors = serializerDeserializer.deserialize(getBody(), Error[].class);
            return Arrays.asList(errors);
        } catch (IRestSerializerDeserializer.DeserializationException | IOException e) {
            throw new DebugRuntimeException("Unable to deserialize body!", e);
        }
    }

    /**
     * Requires exactly one error; zero or several throw IllegalStateException that reports the
     * count found.
     */
    public Error getError() {
        List<Error> errors = getErrors();
        Preconditions.checkState(errors.size() == 1, "Expected 1 error but found %s", errors.size());
        return errors.iterator().next();
    }

    /**
     * Passes when the body parses to an object without a "data" key, or when it does not parse as
     * JSON at all. A "data" key, even one holding null, throws IllegalStateException.
     */
    public void assertNoData() {
        try {
            JsonObject body = getBodyAsJsonObject();
            if (body.get("data") != null) {
                throw new IllegalStateException("The 'data' exists.");
            }
        } catch (JsonParseException e) {
            // OK
        }
    }

    public void assertOK() {
        assertStatus(Status.OK.getStatusCode());
    }

    public void assertForbidden() {
        assertStatus(Status.FORBIDDEN.getStatusCode());
    }

    public void assertBadRequest() {
        assertStatus(Status.BAD_REQUEST.getStatusCode());
    }

    public void assertUnavailable() {
        assertStatus(503);
    }

    public void assertNotFound() {
        assertStatus(Status.NOT_FOUND.getStatusCode());
    }

    public void assertMethodNotAllowed() {
        assertStatus(Status.METHOD_NOT_ALLOWED.getStatusCode());
    }

    public void assertAccepted() {
        assertStatus(Status.ACCEPTED.getStatusCode());
    }

    public void assertNoContent() {
        assertStatus(Status.NO_CONTENT.getStatusCode());
    }

    public void assertExpectationFailed() {
        assertStatus(Status.EXPECTATION_FAILED.getStatusCode());
    }

    public void assertInternalServerError() {
        assertStatus(Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }

    public void assertConflict() {
        assertStatus(Status.CONFLICT.getStatusCode());
    }

    public void assertNotImplemented() {
        assertStatus(Status.NOT_IMPLEMENTED.getStatusCode());
    }

    public void assertBadGateway() {
        assertStatus(Status.BAD_GATEWAY.getStatusCode());
    }

    public void assertCreated() {
        assertStatus(Status.CREATED.getStatusCode());
    }

    public void assertPaymentRequired() {
        assertStatus(Status.PAYMENT_REQUIRED.getStatusCode());
    }

    public void assertUnauthorized() {
        assertStatus(Status.UNAUTHORIZED.getStatusCode());
    }

    public void assertFound() {
        assertStatus(Status.FOUND.getStatusCode());
    }


    /**
     * Every assert helper funnels here. A mismatch throws IllegalStateException, e.g. expecting
     * 200 on a 404 gives "Expected httpStatusCode=200, received=404".
     */
    public void assertStatus(int expectedHttpStatusCode) {
        if (expectedHttpStatusCode != status) {
            throw new IllegalStateException(String.format("Expected httpStatusCode=%d, received=%d", expectedHttpStatusCode, status));
        }
    }

    /**
     * Shape of each element read by getErrors; its public fields are filled by the configured
     * deserializer.
     */
    public static class Error {
        public String name;
        public String description;
    }

}
