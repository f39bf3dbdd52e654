package com.ibm.ts.deployment.application;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.ts.deployment.exception.TSVersionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/*
 * Represents the version of Track and Trace.  The only purpose of this
 * class is to provide some basis for the TSAR import of verifying that the
 * version from which the TSAR file is from is the same as the version of
 * the import. 
 */
public class TSVersion {

	int version;
	int release;
	int modification;
	int fixpack;
	String versionStr;
	
	public TSVersion(int version, int release, int modification, int fixpack)
	{
		this.version = version;
		this.release = release;
		this.modification = modification;
		this.fixpack = fixpack;
	}
	
	/**
	 * A worked parse: the product line "Product Name: X 2.1.0-3b" is stripped to "2.1.0-3b", has
	 * '-' changed to '.', and gives 2, 1, 0 and 3.
	 */
	public TSVersion(File versionFile) throws TSVersionException
	{
		// Product line starts with "Product Name:" followed by the
		// product name and version.
		String prodNameLine = getProductLine(versionFile);
		
		// First strip the leading characters so that we are left with
		// a string starting with the first digit.
		versionStr = stripLeadingCharacters(prodNameLine);
		
		// Replace the '-' character with a '.'.
		String newString = versionStr.replace('-', '.');
		
		// Now split the string into tokens.  Each token is separated by '.'.
		String[] tokens = newString.split("\\.");
		
		// Parts that are missing stay 0, so "3.0" compares equal to 3.0.0.0.
		if (tokens.length > 0)
			version = parseInt(tokens[0]);
		if (tokens.length > 1)
			release = parseInt(tokens[1]);
		// Only the fourth token is cleaned, so text after the first three numbers, such as "2a.1",
		// makes parseInt throw.
		if (tokens.length > 2)
			modification = parseInt(tokens[2]);
		
		// The fourth token may carry trailing text, for example "3b" or "3 build", so only its
		// leading digits are kept.
		if (tokens.length > 3)
		{
			// Only the leading number of the fourth token is the fixpack.
			tokens[3] = stripLeadingCharacters(tokens[3]);
			tokens[3] = stripTrailingCharacters(tokens[3]);
			fixpack = parseInt(tokens[3]);
		}
	}
	
	/**
	 * Get the line which represents the product name and version, i.e.
	 * the first line starting with "Product Name:".
	 * 
	 * @param versionFile
	 * @return The product name line, or an empty string if none is found
	 */
	private String getProductLine(File versionFile) throws TSVersionException
	{
		try (FileReader fr = new FileReader(versionFile);
				BufferedReader reader = new BufferedReader(fr)) {
			String prefix = "Product Name:";
			// If there is no "Product Name:" line, the empty result makes stripLeadingCharacters
			// throw, because it contains no digit.
			String prodNameLine = "";
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.trim().startsWith(prefix))
				{
					prodNameLine = line;
					break;
				}
			}
			return prodNameLine;
		} catch (FileNotFoundException e) {
			String msg = RFIDICMessages.getMessage(97004)
					.getIdAndMessage();
			throw new TSVersionException(msg, e);
		} catch (IOException e) {
			String msg = RFIDICMessages.getMessage(97005)
					.getIdAndMessage();
			throw new TSVersionException(msg, e);
		}
	}
	
	/**
	 * Strip the leading characters from the string.
	 * 
	 * @param str
	 * @return Version string stripped of leading characters
	 */
	private String stripLeadingCharacters(String str) throws TSVersionException
	{
		int index = findFirstNumber(str);
		// A line with no digit at all cannot give a version.
		if (index == -1)
		{
			String msg = RFIDICMessages.getMessage(
					97092, str)
					.getIdAndMessage();
			throw new TSVersionException(msg);
		}
		return str.substring(index);
	}
	
	/**
	 * For use in stripLeadingCharacters().
	 * 
	 * @param str
	 * @return The beginning position of the first number in the string
	 */
	private int findFirstNumber(String str)
	{
		char[] chars = str.toCharArray();
		int index = 0;
		for (char ch : chars)
		{
			if (Character.isDigit(ch))
				return index;
			index++;
		}
		return -1;
	}
	
	/**
	 * Strip the trailing characters from the string.
	 * 
	 * @param str
	 * @return Version string stripped of trailing characters
	 */
	private String stripTrailingCharacters(String str) throws TSVersionException
	{
		int index = findFirstCharacter(str);
		// findFirstCharacter never returns -1, so this branch cannot be reached; an input of all
		// digits returns its length and keeps the whole string.
		if (index == -1)
		{
			String msg = RFIDICMessages.getMessage(
					97092, str)
					.getIdAndMessage();
			throw new TSVersionException(msg);
		}
		return str.substring(0, index);
	}
	
	/**
	 * For use in stripTrailingCharacters().
	 * 
	 * @param str
	 * @return The end position of the first number in the string
	 */
	private int findFirstCharacter(String str)
	{
		char[] chars = str.toCharArray();
		int index = 0;
		for (char ch : chars)
		{
			if (!Character.isDigit(ch))
				return index;
			index++;
		}
		// There is no non-digit character, so the whole string is the number.
		return str.length();
	}
	
	/**
	 * Parse the string into an integer value.  Return the integer value.
	 * 
	 * @param str
	 * @return Integer value of the string
	 */
	private int parseInt(String str) throws TSVersionException
	{
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			String msg = RFIDICMessages.getMessage(
					97086, str)
					.getIdAndMessage();
			throw new TSVersionException(msg, e);
		}
	}
	
	/**
	 * Return true if this TSVersion is earlier or equal to the
	 * TSVersion passed in.
	 * 
	 * @param inVersion
	 * @return
	 */
	public boolean isBeforeOrEqualTo(TSVersion inVersion)
	{
		// The name equals refers to the TSVersion overload here, not Object.equals, so collections
		// and hashCode do not use this comparison.
		if (isBefore(inVersion) || equals(inVersion))
			return true;
		else
			return false;
	}
	
	/**
	 * Return true if this TSVersion is earlier than the TSVersion passed in.
	 * 
	 * @param inVersion
	 * @return
	 */
	public boolean isBefore(TSVersion inVersion)
	{
		// The four parts are compared in order of significance, from version down to fixpack; the
		// first part that differs decides the result.
		if (getVersion() < inVersion.getVersion())
			return true;
		if (getVersion() > inVersion.getVersion())
			return false;
		// The same version - check if the release is before or after a passed in version
		if (getRelease() < inVersion.getRelease())
			return true;
		if (getRelease() > inVersion.getRelease())
			return false;
		// The same release - check if the modification is before or after a passed in modification
		if (getModification() < inVersion.getModification())
			return true;
		if (getModification() > inVersion.getModification())
			return false;
		// The same modification - check if the fixpack is before or after a passed in fixpack
		if (getFixpack() < inVersion.getFixpack())
			return true;
		return false;
	}
	
	/**
	 * Return true if this TSVersion is later than the TSVersion passed in.
	 * 
	 * @param inVersion
	 * @return
	 */
	public boolean isAfter(TSVersion inVersion)
	{
		// Later means neither equal nor before, and every part takes part in the comparison.
		if (!equals(inVersion) && !isBefore(inVersion))
			return true;
		return false;
	}
	
	/**
	 * Return true if this TSVersion is the same version as the one passed in.
	 * 
	 * @param inVersion
	 * @return
	 */
	public boolean equals(TSVersion inVersion)
	{
		if (getVersion() == inVersion.getVersion() &&
				getRelease() == inVersion.getRelease() &&
				getModification() == inVersion.getModification() &&
				getFixpack() == inVersion.getFixpack())
			return true;
		return false;
	}
	
	/**
	 * Return the IBM Track and Trace version (Major version) as an integer
	 * 
	 * @return
	 */
	public int getVersion() {
		return version;
	}
	
	/**
	 * Return the release version as an integer value
	 * 
	 * @return
	 */
	public int getRelease() {
		return release;
	}
	
	/**
	 * Return the modification version as an integer value
	 * 
	 * @return
	 */
	public int getModification() {
		return modification;
	}
	
	/** Return the fixpack version as an integer value
	 * 
	 * @return
	 */
	public int getFixpack() {
		return fixpack;
	}
	
	/**
	 * Convert to string
	 */
	@Override
	public String toString() {
		// This is null for versions built with the int constructor, because versionStr is set only
		// when a version is parsed from a file.
		return versionStr;
	}
	
	/**
	 * Identifies if this version object is before version 3
	 * 
	 * @return
	 */
	public boolean isBeforeVersion3()
	{
		// Any 2.x version, whatever its release, modification or fixpack, counts as before
		// 3.0.0.0.
		TSVersion vers3 = new TSVersion(3, 0, 0, 0);
		return this.isBefore(vers3);
	}
	
}
