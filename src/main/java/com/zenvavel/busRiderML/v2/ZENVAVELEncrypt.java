/*
 * Encodes and decodes usernames and passwords with a per-call key. Each character is replaced by
 * the one a set number of places away in validCharacters, and the results are spread among random
 * filler characters. generateKeyset builds a 30-character digit key that holds offset (filler per
 * character), shift and direction at positions 2, 7 and 9. encodeUsernameAndPassword returns that
 * key with its output, and decodeUsernameAndPasswordWithKey reads the three digits back from it;
 * encodeString reuses a given key the same way. decodeCharacter undoes encodeCharacter only when
 * both use the same shift and direction.
 */
package com.zenvavel.busRiderML.v2;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ZENVAVELEncrypt {
	/**
	 * Appended as the last three characters of every generated key.
	 */
	private static final String reportingAppID = "013";
	/**
	 * Must equal the length of validCharacters so that random indexes stay inside it.
	 */
	private static final int validCharactersCount = 77;
	private static final String validCharacters = "yE;qPS(3IQNnl%D#wMo7e-)UCgLR=6WiK2*utZp.G849?vad1JBjhF_!zxXHf/ObT5mr@sV0YkcA+";
	public static Map<String, Object> encodeUsernameAndPassword(String username, String password) {
		Map<String, Object> keyset = generateKeyset();
		int offset = (Integer) keyset.get("offset");
		int shift = (Integer) keyset.get("shift");
		int direction = (Integer) keyset.get("direction");
		// The encoded length is offset + 1 characters per input character: offset filler
		// characters, then one encoded character.
		int encryptedPasswordLength = (offset + 1) * password.length();

		// Starts as filler only; each insert below puts an encoded character after its block of
		// filler. Example: with offset 2 and two characters there are 4 fillers, the inserts go at
		// 2 and 5, and the result is f f E f f E.
		StringBuilder encryptedPassword = generateRandomMutableString(encryptedPasswordLength - password.length());
		for (int i = 0; i < password.length(); i++) {
			char currentChar = encodeCharacter(password.charAt(i), shift, direction);
			encryptedPassword.insert(((offset + 1) * i) + offset, currentChar);
		}
		// The username is laid out the same way with the same key settings.
		int encryptedUsernameLength = (offset + 1) * username.length();
		StringBuilder encryptedUsername = generateRandomMutableString(encryptedUsernameLength - username.length());
		for (int i = 0; i < username.length(); i++) {
			char currentChar = encodeCharacter(username.charAt(i), shift, direction);
			encryptedUsername.insert(((offset + 1) * i) + offset, currentChar);
		}
		
		Map<String, Object> encryptedValues = new HashMap<String, Object>();
		encryptedValues.put("username", encryptedUsername.toString());
		encryptedValues.put("password", encryptedPassword.toString());
		encryptedValues.put("key", keyset.get("key"));
		// Returns both the key string, which decoding needs, and the raw settings.
		encryptedValues.put("keyset", keyset);
		
		return encryptedValues;
	}
	public static String encodeString(String rawValue, String key) {
		// Keys shorter than a generated key (30 characters) are rejected with null.
		if (key.length() < 30) {
			return null;
		}
		// The digits at positions 2, 7 and 9 are the offset, shift and direction that
		// generateKeyset placed there.
		int offset = Character.getNumericValue(key.charAt(2));
		int shift = Character.getNumericValue(key.charAt(7));
		int direction = Character.getNumericValue(key.charAt(9));
		int encryptedValueLength = (offset + 1) * rawValue.length();
		StringBuilder encryptedValue = generateRandomMutableString(encryptedValueLength - rawValue.length());
		for (int i = 0; i < rawValue.length(); i++) {
			char currentChar = encodeCharacter(rawValue.charAt(i), shift, direction);
			encryptedValue.insert(((offset + 1) * i) + offset, currentChar);
		}
		return encryptedValue.toString();
	}
	public static Map<String, Object> decodeUsernameAndPasswordWithKey(
			String username, String password, String key) {
		if (key.length() < 30) {
			return null;
		}
		int offset = Character.getNumericValue(key.charAt(2));
		int shift = Character.getNumericValue(key.charAt(7));
		int direction = Character.getNumericValue(key.charAt(9));
		// Integer division recovers the original length: 12 characters with offset 2 give 4, read
		// from positions 2, 5, 8 and 11.
		int decryptedPasswordLength = password.length() / (offset + 1);
		StringBuilder decryptedPassword = new StringBuilder(decryptedPasswordLength);
		for (int i = 0; i < decryptedPasswordLength; i++) {
			// Only the last character of each block of offset + 1 is decoded; the filler is
			// skipped.
			char foundCharacter = decodeCharacter(password.charAt(((offset + 1) * i)+offset), shift, direction);
			decryptedPassword.append(foundCharacter);
		}

		int decryptedUsernameLength = username.length() / (offset + 1);
		StringBuilder decryptedUsername = new StringBuilder(decryptedUsernameLength);
		for (int i = 0; i < decryptedUsernameLength; i++) {
			char foundCharacter = decodeCharacter(username.charAt(((offset + 1) * i)+offset), shift, direction);
			decryptedUsername.append(foundCharacter);
		}
		
		Map<String, Object> decryptedValues = new HashMap<String, Object>();
		decryptedValues.put("username", decryptedUsername.toString());
		decryptedValues.put("password", decryptedPassword.toString());
		
		return decryptedValues;
	}

	/**
	 * Filler is drawn from validCharacters, with a new Random for each call.
	 */
	private static StringBuilder generateRandomMutableString(int length) {
		StringBuilder generatedString = new StringBuilder(length);
		Random rGen = new Random();
		for (int i = 0; i < length; i++) {
			int rndIndex = rGen.nextInt(validCharactersCount);
			char c = validCharacters.charAt(rndIndex);
			generatedString.append(c);
		}
		return generatedString;
	}
	/**
	 * Digits only, so the key string is numeric.
	 */
	private static StringBuilder generateRandomMutableStringOfInts(int length) {
		StringBuilder generatedString = new StringBuilder(length);
		Random rGen = new Random();
		for (int i = 0; i < length; i++) {
			int rndIndex = rGen.nextInt(10);
			generatedString.append(rndIndex);
		}
		return generatedString;
	}
	private static Map<String, Object> generateKeyset() {
		StringBuilder generatedKey = generateRandomMutableStringOfInts(24);
		Random rGen = new Random();
		// Range 1 to 5. Each setting is a single digit, so each fits in one key position.
		int offset = rGen.nextInt(5) + 1; // Never zero.
		int shift = rGen.nextInt(10);
		int direction = rGen.nextInt(10);
		// Inserted in rising index order so later inserts don't move earlier digits. The 24
		// digits, these three and reportingAppID make 30 characters, with offset at 2, shift at 7
		// and direction at 9.
		generatedKey.insert(2, offset);
		generatedKey.insert(7, shift);
		generatedKey.insert(9, direction);
		generatedKey.append(reportingAppID);
		// Return array with key and mutation settings stored in keys.
		Map<String, Object> keyWithValues = new HashMap<String, Object>();
		keyWithValues.put("key", generatedKey.toString());
		keyWithValues.put("offset", offset);
		keyWithValues.put("shift", shift);
		keyWithValues.put("direction", direction);
		return keyWithValues;
	}

	private static char encodeCharacter(char targetCharacter, int shift,
			int direction) {
		int validCharacterIndexes = 77;
		// 1-based position in validCharacters; a character not in the table gets 0.
		int targetCharacterIndex = validCharacters.indexOf(targetCharacter) + 1;
		int encodedCharacterIndex = 0;
		// Only parity matters: an odd direction moves back by shift and an even one moves forward,
		// each wrapping around the 77 positions.
		boolean usePositiveDirection = ((direction % 2) == 0) ? false : true;
		// Example: even direction, shift 3, position 76 gives 79, which is over 77, so it wraps to
		// 2. With an odd direction, position 2 is at most 3, so it gives 77 - 1 = 76.
		if (!usePositiveDirection && (shift + targetCharacterIndex) > validCharacterIndexes) {
			encodedCharacterIndex = (shift + targetCharacterIndex) - validCharacterIndexes;
		} else if (usePositiveDirection && (targetCharacterIndex <= shift)){
			encodedCharacterIndex = (validCharacterIndexes - (shift - targetCharacterIndex));
		} else if (!usePositiveDirection){
			encodedCharacterIndex = (shift + targetCharacterIndex);
		} else if (usePositiveDirection){
			encodedCharacterIndex = (targetCharacterIndex - shift);
		}
		// If the computed position is outside the table, charAt throws, shift and direction are
		// logged, and 'a' is returned.
		char encoded = 'a';
		try {
			encoded = validCharacters.charAt(encodedCharacterIndex - 1);
		} catch (Exception e) {
			Log.d("en shift: ", String.valueOf(shift));
			Log.d("en direction: ", String.valueOf(usePositiveDirection ? 1 : 0));
		}
		return encoded;
	}

	private static char decodeCharacter(char targetCharacter, int shift,
			int direction) {
		int validCharacterIndexes = 77;
		int targetCharacterIndex = validCharacters.indexOf(targetCharacter) + 1;
		int decodedCharacterIndex = 0;
		// Mirrors encodeCharacter with the directions swapped, so odd moves forward and even moves
		// back, undoing an encode done with the same settings.
		boolean usePositiveDirection = ((direction % 2) == 0) ? false : true;
		// Example: odd direction, shift 3, position 76 gives 79, which wraps to 2, undoing the
		// encode of position 2.
		if (usePositiveDirection && (shift + targetCharacterIndex) > validCharacterIndexes) {
			decodedCharacterIndex = (shift + targetCharacterIndex) - validCharacterIndexes;
		} else if (!usePositiveDirection && (targetCharacterIndex <= shift)){
			decodedCharacterIndex = (validCharacterIndexes - (shift - targetCharacterIndex));
		} else if (usePositiveDirection){
			decodedCharacterIndex = (targetCharacterIndex + shift);
		} else if (!usePositiveDirection){
			decodedCharacterIndex = (targetCharacterIndex - shift);
		}
		char decoded = 'a';
		try {
			decoded = validCharacters.charAt(decodedCharacterIndex - 1);
		} catch (Exception e) {
			Log.d("de shift: ", String.valueOf(shift));
			Log.d("de direction: ", String.valueOf(usePositiveDirection ? 1 : 0));
		}
		return decoded;
	}
}
