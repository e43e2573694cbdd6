/*
 * Wraps a Gson TypeAdapter so that writing can use the value's actual class instead of the
 * declared type, while reading always goes to the wrapped delegate. write asks the owning Gson for
 * an adapter of the runtime class, then chooses between that adapter and the delegate.
 */
package com.google.gson.internal.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class TypeAdapterRuntimeTypeWrapper<T> extends TypeAdapter<T> {
   private final Gson context;
   private final TypeAdapter<T> delegate;
   private final Type type;

   TypeAdapterRuntimeTypeWrapper(Gson gson, TypeAdapter<T> delegate, Type type) {
      this.context = gson;
      this.delegate = delegate;
      this.type = type;
   }

   @Override
   public T read(JsonReader reader) throws IOException {
      return this.delegate.read(reader);
   }

   @Override
   public void write(JsonWriter writer, T value) throws IOException {
      TypeAdapter chosen = this.delegate;
      Type runtimeType = this.getRuntimeTypeIfMoreSpecific(this.type, value);
      // Comparing references is enough here: when the value's class is the declared Class itself,
      // getClass returns that same object and the delegate is kept.
      if(runtimeType != this.type) {
         chosen = this.context.getAdapter(TypeToken.get(runtimeType));
         // A reflective adapter for the subclass loses to a non-reflective delegate, so a custom
         // adapter registered for the declared type still applies to subclasses.
         if(chosen instanceof ReflectiveTypeAdapterFactory.Adapter && !(this.delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
            chosen = this.delegate;
         }
      }

      chosen.write(writer, value);
   }

   private Type getRuntimeTypeIfMoreSpecific(Type type, Object value) {
      boolean useRuntimeType = false;
      // A null value keeps the declared type. So does a declared type that is not Object, a type
      // variable or a Class, such as a parameterized type.
      if(value != null && (type == Object.class || type instanceof TypeVariable || type instanceof Class)) {
         useRuntimeType = true;
      }

      return useRuntimeType?value.getClass():type;
   }
}
