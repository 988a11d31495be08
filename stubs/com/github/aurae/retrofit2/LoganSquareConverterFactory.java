// Stand-in for retrofit2-logansquare (com.github.aurae.retrofit2:converter-logansquare), not served:
// a Retrofit converter factory that reads response bodies and writes request bodies with LoganSquare.
package com.github.aurae.retrofit2;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

public final class LoganSquareConverterFactory extends Converter.Factory {
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    public static LoganSquareConverterFactory create() {
        return new LoganSquareConverterFactory();
    }

    private LoganSquareConverterFactory() {
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type instanceof Class) {
            final Class<?> cls = (Class<?>) type;
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody value) throws IOException {
                    try {
                        return LoganSquare.parse(value.byteStream(), cls);
                    } finally {
                        value.close();
                    }
                }
            };
        }
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class) {
            final Class<?> item = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody value) throws IOException {
                    try {
                        return LoganSquare.parseList(value.byteStream(), item);
                    } finally {
                        value.close();
                    }
                }
            };
        }
        // Every other type, Map included, gets null so Retrofit moves on to the next factory; the
        // real factory also converts Map<String, T>.
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // Accepts only plain classes, while the real factory also writes lists and maps.
        if (!(type instanceof Class))
            return null;
        return new Converter<Object, RequestBody>() {
            @Override
            public RequestBody convert(Object value) throws IOException {
                return RequestBody.create(MEDIA_TYPE, LoganSquare.serialize(value));
            }
        };
    }
}
