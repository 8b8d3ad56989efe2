/*
 * Defines a two-way converter between values of T and a JSON stream, with subclasses supplying
 * write and read. nullSafe wraps the adapter so null is handled before delegating, and toJsonTree
 * runs write against an in-memory tree writer and returns what it built.
 */
package com.b.a;

import com.b.a.b.a.JsonTreeWriter;
import com.b.a.d.JsonReader;
import com.b.a.d.JsonToken;
import com.b.a.d.JsonWriter;

import java.io.IOException;

public abstract class TypeAdapter<T> {
    public abstract void write(JsonWriter out, T value) throws IOException;

    public abstract T read(JsonReader in);

    public final TypeAdapter<T> nullSafe() {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                // A null value never reaches the wrapped write; f is called on the writer instead.
                if (value == null) {
                    out.f();
                } else {
                    TypeAdapter.this.write(out, value);
                }
            }

            @Override
            public T read(JsonReader reader) {
                // The wrapped read is skipped when the next token is NULL; j is called on the
                // reader and null is returned.
                if (reader.f() == JsonToken.NULL) {
                    reader.j();
                    return null;
                }
                return TypeAdapter.this.read(reader);
            }
        };
    }

    public final JsonElement toJsonTree(T value) {
        try {
            JsonTreeWriter jsonWriter = new JsonTreeWriter();
            write(jsonWriter, value);
            return jsonWriter.a();
        } catch (IOException e) {
            // Wrapping the IOException in the unchecked JsonIOException lets toJsonTree be called
            // without a throws clause.
            throw new JsonIOException(e);
        }
    }
}
