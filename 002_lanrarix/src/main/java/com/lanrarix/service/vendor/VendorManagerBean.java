/*
 * A stateless bean whose static method returns a new key from AccessKey.generateNewAcccessKey. Its
 * main method prints ten such tokens to standard output.
 */
package com.lanrarix.service.vendor;

import com.lanrarix.service.accesskey.AccessKey;

import java.security.InvalidKeyException;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class VendorManagerBean  {

    
    @TransactionAttribute (TransactionAttributeType.SUPPORTS)    
    @SuppressWarnings("javadoc")
    public static String generateNewAdminToken() {
        return AccessKey.generateNewAcccessKey(1L);
    }

    
     public static void main(String[] args) throws InvalidKeyException {
         
         // Each pass makes a fresh call to the generator and prints the result on its own line.
         for (int i=0; i<10; i++) {
             
             System.out.println(generateNewAdminToken());
         }
     }
}
