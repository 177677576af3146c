package com.zoho.zia.ziatalos.sdk.utils;

import com.zoho.zia.ziatalos.sdk.Exceptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides utility methods for serializing and deserializing the POJO objects.
 */
public class ObjectSerializerUtil {
	private static final Logger LOGGER = Logger.getLogger(ObjectSerializerUtil.class.getName());

	private ObjectSerializerUtil() {

	}

	/**
	 * Method used to serialize the object.
	 *
	 * @param dataObj Object that has to be serialized
	 * @return Serialized data in byte[]
	 * @throws IOException if the object is not serializable or cannot be written
	 */
	public static byte[] serialize(Object dataObj) throws IOException {
		try (ByteArrayOutputStream bArrOpStream = new ByteArrayOutputStream();
				ObjectOutputStream objOpStream = new ObjectOutputStream(bArrOpStream)) {

			objOpStream.writeObject(dataObj);

			return bArrOpStream.toByteArray();

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ObjectSerializerUtil :: serialize :: " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Method used to de-serialize the given byte array to object.
	 *
	 * @param bytes Object byte data to be deserialized
	 * @return Object Deserialized data
	 * @throws IOException if the data cannot be read or a class is not allowed
	 * @throws ClassNotFoundException if a class of the serialized object cannot be found
	 */
	public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ByteArrayInputStream ipStream = new ByteArrayInputStream(bytes)) {
			return new CrmZiaObjectDeserializer(ipStream).readObject();
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "ObjectSerializerUtil :: deserialize :: " + ex.getMessage(), ex);
			throw ex;
		}
	}
	
    public static String convertStreamToString(InputStream inputStream) throws Exception {
    	if (inputStream != null) {
	        StringBuilder sb = new StringBuilder();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
	        String line;
	        boolean isFirstLine = true;
	        while ((line = reader.readLine()) != null) {
	            if(isFirstLine){
	                sb.append(line);
	                isFirstLine = false;
	            } else {
	                sb.append('\n').append(line);
	            }
	        }       
	        inputStream.close();
	        reader.close();  
	        return sb.toString();
    	}
    	else {
    		throw new Exceptions.DataDeserializationException("Input Stream is empty or null, unable to convert stream to string");
    	}
    }
}
