/*
 * Turns a reflected Java field into a translated name, one field per call.
 */
package com.pelvevik.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
   String translateName(Field field);
}
