package com.zenvavel.base.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/*

    The reporting application id is appended to the end of every generated key.

 */
public class ZENVAVELEncrypt {

    private static final String reportingAppID = "013";

    /*

        The possible characters to use in the encrypted message.

     */
    private static final String validCharacters = "yE;qPS(3IQNnl%D#wMo7e-)UCgLR=6WiK2*utZp.G849?vad1JBjhF_!zxXHf/ObT5mr@sV0YkcA+";
    private static final int validCharactersCount = 77;


    /*

        This methood will return a Map object with the ff keys:
            key = key to use to decode the message
            keyset = the generated map holding the key, offset, shift and direction
            username = encrypted username with the key
            password = encrypted password with the key

     */
    public static Map<String, Object> encodeUsernameAndPassword(String username, String password) {


        //----------I. Generate essential values
        Map<String, Object> keyset = generateKeyset();  //This also appends the reportingAppID to the key

        //these are the values we need to do the encoding magic on the username/password
        int offset = (Integer) keyset.get("offset");    //the number of dummy characters placed before each real character
        int shift = (Integer) keyset.get("shift");         //the character displacement from the original index in the validCharacters
        int direction = (Integer) keyset.get("direction");  //this tells us whether we need to shift forwards or backwards in validCharacters

        //----------II. Encrypt password
        //the easiest way to do this is to insert garbage characters in between the real characters, the sum of the size of this array and the
        //password is the homogenous to the displacement plus one and the plus one accounts for the length of the password
        //if the displacement is 3, then the length of the password should be multiplied by 4 to account for the three characters before it

        //let us generate the garbage characters first
        int passwordShiftCharactersSize = ((offset + 1) * password.length()) - password.length();

        StringBuilder encryptedPassword = generateRandomMutableString(passwordShiftCharactersSize);

        for (int i=0; i < password.length(); i++) {
            char currentChar = password.charAt(i);
            currentChar = encodeCharacter(currentChar, shift, direction);
            //the index is i * (homogenous) + displacement
            int index =  ((offset + 1) * i) + offset;
            encryptedPassword.insert(index, currentChar);
        } //end password for loop


        //----------III. Encrypt username the same way
        int usernameShiftCharactersSize = ((offset + 1) * username.length()) - username.length();

        StringBuilder encryptedUsername = generateRandomMutableString(usernameShiftCharactersSize);

        for (int i=0; i < username.length(); i++) {
            char currentChar = username.charAt(i);
            currentChar = encodeCharacter(currentChar, shift, direction);
            int index =  ((offset + 1) * i) + offset;
            encryptedUsername.insert(index, currentChar);
        } //end username loop


        //load the generated encrypted string to the map
        Map<String, Object> encryptedValues = new HashMap<String, Object>();


        //----------IV. Send everything we got
        encryptedValues.put("username", encryptedUsername.toString());
        encryptedValues.put("password", encryptedPassword.toString());
        encryptedValues.put("key", keyset.get("key"));
        encryptedValues.put("keyset", keyset);

        return encryptedValues;
    }


    /*
        This is an extension of the encodeUsernameAndPassword where we can use an existing key to create
        an encoded String. Returns null when the key is shorter than 30 characters.

     */
    public static String encodeString(String rawValue, String key) {

        String encodedString;

        if (key.length() < 30) {
            encodedString = null;
        }
        else {

            int offset = Character.getNumericValue(key.charAt(2));
            int shift = Character.getNumericValue(key.charAt(7));
            int direction = Character.getNumericValue(key.charAt(9));

            //let us generate the garbage characters first
            int shiftCharactersSize = ((offset + 1) * rawValue.length()) - rawValue.length();

            StringBuilder encryptedValue = generateRandomMutableString(shiftCharactersSize);

            for (int i=0; i < rawValue.length(); i++) {
                char currentChar = rawValue.charAt(i);
                currentChar = encodeCharacter(currentChar, shift, direction);
                //the index is i * (homogenous) + displacement
                int index =  ((offset + 1) * i) + offset;
                encryptedValue.insert(index, currentChar);
            } //end for loop

            encodedString = encryptedValue.toString();
        }

        return encodedString;
    }


    /*
        Decodes a username and password that were encoded with the given key.
        Returns null when the key is shorter than 30 characters.
     */
    public static Map<String, Object> decodeUsernameAndPasswordWithKey(String username, String password, String key) {

        Map<String, Object> decryptedValues;

        if (key.length() < 30) {
            decryptedValues = null;
        }
        else {

            int offset = Character.getNumericValue(key.charAt(2));       //the number of dummy characters placed before each real character
            int shift = Character.getNumericValue(key.charAt(7));         //the character displacement from the original index in the validCharacters
            int direction = Character.getNumericValue(key.charAt(9));    //this tells us whether we need to shift forwards or backwards in validCharacters

            int passwordLength = password.length() / (offset + 1);
            StringBuilder decryptedPassword = new StringBuilder(passwordLength);


            //decrypt the password first
            for (int i=0; i < passwordLength; i++) {
                char currentChar = password.charAt(((offset + 1) * i) + offset);
                currentChar = decodeCharacter(currentChar, shift, direction);
                decryptedPassword.append(currentChar);
            } //end password for loop


            //get the username from the encrypted String
            int usernameLength = username.length() / (offset + 1);
            StringBuilder decryptedUsername = new StringBuilder(usernameLength);

            for (int i=0; i < usernameLength; i++) {
                char currentChar = username.charAt(((offset + 1) * i) + offset);
                currentChar = decodeCharacter(currentChar, shift, direction);
                decryptedUsername.append(currentChar);
            } //end username loop


            decryptedValues = new HashMap<String, Object>();
            decryptedValues.put("username", decryptedUsername.toString());
            decryptedValues.put("password", decryptedPassword.toString());

        }

        return decryptedValues;
    }



    /*
            ********************************************************************
            ** Supporting functions
            ********************************************************************
    */

    // @return a randomized String of validCharacters with the character length of "length" requested
    private static StringBuilder generateRandomMutableString(int length) {

        StringBuilder randomString = new StringBuilder(length);

        Random random = new Random();

        for (int i=0; i < length; i++) {

            //get a random index from the  validCharacters
            int rndIndex = random.nextInt(validCharactersCount);

            //get the character at the random index
            char randomChar = validCharacters.charAt(rndIndex);

            //append it to the random string
            randomString.append(randomChar);
        }

        return randomString;
    }

    // @return a randomized String of decimal digits with the character length of "length" requested
    private static StringBuilder generateRandomMutableStringOfInts(int length) {

        StringBuilder randomString = new StringBuilder(length);

        Random random = new Random();

        for (int j=0; j < length; j++) {

            //get a random digit from 0 to 9
            int rndIndex = random.nextInt(10);

            //append it to the random string
            randomString.append(rndIndex);
        }

        return randomString;
    }


    /*
        This will return a map with a 30 characters long numeric key (24 random digits with the offset,
        shift and direction inserted, followed by the reportingAppID) and the offset, shift and direction values.
     */
    private static Map<String, Object> generateKeyset() {

        StringBuilder generatedKey = generateRandomMutableStringOfInts(24);

        Random random = new Random();

        int offset = random.nextInt(5) + 1;
        int shift = random.nextInt(10);     //choose a random number from 0 to 9
        int direction = random.nextInt(10);

        //----------I. Write the offset in the key
        generatedKey.insert(2, offset);    //we record the offset in the third character

        //----------II. Write shift character
        generatedKey.insert(7, shift);

        //----------III. Write the direction character
        generatedKey.insert(9, direction);

        //----------IV. Append the reporting application code
        generatedKey.append(reportingAppID);

        Map<String, Object> keyWithValues = new HashMap<String, Object>();
        keyWithValues.put("key", generatedKey.toString());
        keyWithValues.put("offset", offset);
        keyWithValues.put("shift", shift);
        keyWithValues.put("direction", direction);

        return keyWithValues;
    }


    /*
            *************************************
            ** Encryption and Decryption Support
            *************************************
    */
    private static char encodeCharacter(char currentChar, int shift, int direction) {

        //----------I. Get the one based index of the current character in validCharacters
        int currentIndexOnValidCharacters = validCharacters.indexOf(currentChar) + 1;

        //let us create a factor of our index, our basis will be the direction, even = forward (0), otherwise (1) backwards
        int factor = (direction % 2 == 0) ? 0 : 1;  //if direction is even, then it is forward = 0

        //----------II. Shift our index by the factor
        int shiftedCharacterIndex = 0;

        if (factor == 0 && (shift + currentIndexOnValidCharacters) > validCharactersCount)
            //if we are shifting to forward and if the new shift index + currentIndexOnValidCharacters is
            //larger than validCharactersCount then let us wrap it around
            shiftedCharacterIndex = ((shift + currentIndexOnValidCharacters) - validCharactersCount);

        else if (factor == 1 && currentIndexOnValidCharacters <= shift)
            //if we are shifting to the back and if the shift is larger than the currentIndexOnValidCharacters
            //then let us shift to the back and wrap it around the edge of valid characters
            shiftedCharacterIndex = (validCharactersCount - (shift - currentIndexOnValidCharacters));

        else if (factor == 0)
            //we just need to shift it forward
            shiftedCharacterIndex = currentIndexOnValidCharacters + shift;

        else if (factor == 1)
            //we just need to shift it backwards
            shiftedCharacterIndex = currentIndexOnValidCharacters - shift;

        char  newCharacter = 'a';

        try {
            //----------III. Get the new character now from the validCharacters pool
            //  minus 1 because the index is one based
            newCharacter = validCharacters.charAt(shiftedCharacterIndex - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newCharacter;
    }

    private static char decodeCharacter(char currentChar, int shift, int direction) {

        //----------I. Get the one based index of the current character in validCharacters
        int currentIndexOnValidCharacters = validCharacters.indexOf(currentChar) + 1;

        //let us create a factor of our index, our basis will be the direction, even (0) was encoded forward, otherwise (1) backwards
        int factor = (direction % 2 == 0) ? 0 : 1;  //if direction is even, then we decode backwards = 0

        //----------II. Shift our index by the factor
        int shiftedCharacterIndex = 0;

        if (factor == 1 && (shift + currentIndexOnValidCharacters) > validCharactersCount)
            //if we are shifting to forward and if the new shift index + currentIndexOnValidCharacters is
            //larger than validCharactersCount then let us wrap it around
            shiftedCharacterIndex = ((shift + currentIndexOnValidCharacters) - validCharactersCount);

        else if (factor == 0 && currentIndexOnValidCharacters <= shift)
            //if we are shifting to the back and if the shift is larger than the currentIndexOnValidCharacters
            //then let us shift to the back and wrap it around the edge of valid characters
            shiftedCharacterIndex = (validCharactersCount - (shift - currentIndexOnValidCharacters));

        else if (factor == 1)
            //we just need to shift it forward
            shiftedCharacterIndex = currentIndexOnValidCharacters + shift;

        else if (factor == 0)
            //we just need to shift it backwards
            shiftedCharacterIndex = currentIndexOnValidCharacters - shift;

        char  newCharacter = 'a';

        try {
            //----------III. Get the new character now from the validCharacters pool
            //  minus 1 because the index is one based
            newCharacter = validCharacters.charAt(shiftedCharacterIndex - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newCharacter;
    }

}
