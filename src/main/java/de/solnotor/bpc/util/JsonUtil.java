/*
 * Converts between Java objects, maps, lists and JSON text or files with Jackson ObjectMapper
 * instances borrowed from ObjectMapperPool. Each conversion takes a mapper, uses it once and gives
 * it back to the pool in a finally block, so the mapper returns even when Jackson throws. Null
 * inputs, and strings that StringUtil reports as null or empty, return null before any mapper is
 * taken. The input-stream reader is the exception and returns an empty map. A static helper
 * escapes text for use inside a JSON string literal.
 */
package de.solnotor.bpc.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JsonUtil {

    /**
     * Builds a new instance on each call; the class has no fields, so instances are
     * interchangeable.
     */
    public static JsonUtil getInstance(){
        return new JsonUtil();
    }
    /**
     * converts an Pojo to a Map structure
     * @param pojo
     * @return null if pojo was null
     */
    public Map<String,Object> convertPojoToMap(Object pojo){

        if(pojo==null)
            return null;

        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try{
            // The anonymous TypeReference subclass keeps the full Map<String,Object> type at
            // runtime, which a plain class literal cannot do.
            return objectMapper.convertValue(pojo, new TypeReference<Map<String, Object>>() {});
        }finally {
            // If take returned null, the try block has already thrown NullPointerException; this
            // guard only skips the restore, and the exception still propagates.
            if(objectMapper!=null)
                ObjectMapperPool.getInstance().restore(objectMapper);
        }

    }
    
    public String convertPojoToJsonString(Object pojo) throws JsonProcessingException{
       
        if(pojo==null)
            return null;
        
        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try{
            return objectMapper.writeValueAsString(pojo);
        }finally {
            if(objectMapper!=null)
                ObjectMapperPool.getInstance().restore(objectMapper);
        }
        
    }
    
    /**
     * Catches only JsonProcessingException and returns the caller's fallback. A null pojo still
     * gives null, not errorCaseResult.
     */
    public String convertPojoToJsonString(Object pojo, String errorCaseResult ){
        String result = null;
        try {
            result = convertPojoToJsonString(pojo);
        } catch (JsonProcessingException ex) {
            result = errorCaseResult;
        }
        return result;
    }
    
    /**
     * Jackson's convertValue reports mapping failures as unchecked IllegalArgumentException, not
     * as a checked exception.
     */
    public <T> T convertJavaContainerToPojo(Object javaContainer, Class<T> toClazz) throws IllegalArgumentException{

        if(javaContainer==null)
            return null;

        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try{
            return objectMapper.convertValue(javaContainer, toClazz);
        }finally {
            if(objectMapper!=null)
                ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }

    public <T> T convertJsonStringToPojo(String jsonString,Class<T> toClazz) throws JsonProcessingException{

        // An empty string is treated like null, so "" returns null instead of raising a parse
        // error.
        if(StringUtil.isNullOrEmpty(jsonString))
            return null;

        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try{
            return objectMapper.readValue(jsonString, toClazz);
        }finally {
            if(objectMapper!=null)
                ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }
    
    
    public <T> T convertJsonFileToPojo(File jsonFile,Class<T> toClazz) throws IOException{

        if(jsonFile==null)
            return null;

        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try{
            return objectMapper.readValue(jsonFile, toClazz);
        }finally {
            if(objectMapper!=null)
                ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }
    
    
    public List jsonStringAsList(String jsonString) throws IOException{

        if(StringUtil.isNullOrEmpty(jsonString))
            return null;

        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try{
            // With the raw List.class, elements come back as Jackson's default types: JSON objects
            // become maps, arrays become lists and numbers become boxed numbers. For example,
            // [1,{"a":2}] yields an Integer followed by a map.
            return objectMapper.readValue(jsonString, List.class);
        }finally {
            if(objectMapper!=null)
                ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }
    
    public Map<String,Object> jsonStringAsMap(String jsonString) throws IOException{

        if(StringUtil.isNullOrEmpty(jsonString))
            return null;

        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try{
            // The raw Map result is returned as Map<String,Object> through an unchecked
            // conversion. A top-level JSON array or scalar makes readValue throw instead of
            // returning a map.
            return objectMapper.readValue(jsonString, Map.class);
        }finally {
            if(objectMapper!=null)
                ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }
    
    public @NotNull
    Map<String,Object> jsonInputStreamAsMap(InputStream jsonInputStream) throws IOException{

        // A null stream yields a new, mutable, empty LinkedHashMap rather than null, which keeps
        // the @NotNull promise.
        if(jsonInputStream!=null) {
            ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
            try {
                return objectMapper.readValue(jsonInputStream, Map.class);
            } finally {
                if (objectMapper != null)
                    ObjectMapperPool.getInstance().restore(objectMapper);
            }
        }else {
            return new LinkedHashMap<String,Object>();
        }
    }
    
    // escapes the characters that are special inside a JSON string literal
    public static String crunchifyJSONEscapeUtil(String crunchifyJSON) {
      StringBuilder crunchifyNewJSON = new StringBuilder();
      // A null argument fails here with NullPointerException. An empty string gives an empty
      // result, because the iterator starts at DONE.
      StringCharacterIterator iterator = new StringCharacterIterator(crunchifyJSON);
      for (char myChar = iterator.current(); myChar != CharacterIterator.DONE; myChar = iterator.next()) {
          if (myChar == '\"') {
              crunchifyNewJSON.append("\\\"");
          } else if (myChar == '\t') {
              crunchifyNewJSON.append("\\t");
          } else if (myChar == '\f') {
              crunchifyNewJSON.append("\\f");
          } else if (myChar == '\n') {
              crunchifyNewJSON.append("\\n");
          } else if (myChar == '\r') {
              crunchifyNewJSON.append("\\r");
          } else if (myChar == '\\') {
              crunchifyNewJSON.append("\\\\");
          } else if (myChar == '/') {
              // A forward slash is escaped as well, so a/b becomes a\/b.
              crunchifyNewJSON.append("\\/");
          } else if (myChar == '\b') {
              crunchifyNewJSON.append("\\b");
          } else {
              // Every other character, including control characters not listed above, is copied
              // unchanged; for example, a"b becomes a\"b through the first branch, while a plain
              // letter passes through this one.
              crunchifyNewJSON.append(myChar);
          }
      }

      return crunchifyNewJSON.toString();
    }
    
}
