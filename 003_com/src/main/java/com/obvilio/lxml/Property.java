/*
 * Holds one name and value pair and splits the value on commas into strings or ints; countValues
 * sizes the arrays for both splitters, so all three must agree on the separator.
 */
package com.obvilio.lxml;

public final class Property
{ 
    private String name;
    private String value;
    
    public Property(String prop, String val)
    {      
        name = prop;
        value = val;
    }
    
    public final String getName()
    { return name; }
    
    public final String getValue()
    { return value; }

    public final int[] getIntValues()
    {
	int j = 0;
	int k = 0;
	int[] values = new int[countValues()];
	
	int i;
	j = 0;
	String s = "";
	
	// Each piece goes through Integer.parseInt, so a blank or non-numeric piece, as in "1,,2",
	// throws NumberFormatException.
	while ((i = value.indexOf(",", j)) >= 0) 
	{
	    s = value.substring(j, i);
	    values[k++] = Integer.parseInt(s);
	    j = i + 1;
	}
	    
	s = value.substring(j);
	values[k] = Integer.parseInt(s);
	
	return values;
    }
    
    public final String[] getStringValues()
    {
	int j = 0;
	int k = 0;
	int l = countValues();
	String[] values = new String[l];

	int i;
	j = 0;
	String s = "";

	while ((i = value.indexOf(",", j)) >= 0) 
	{
	    s = value.substring(j, i);
	    values[k++] = s;
	    j = i + 1;
	}

	s = value.substring(j);
	values[k] = s;

	return values;
    }

	/**
	 * Returns the comma count plus one, so "3,4" gives 2 and an empty value still counts one
	 * piece.
	 */
	public final int countValues()
	{
		int j = 0;
		int k = 0;
		
		while ((k = value.indexOf(",", k)) >= 0) 
		{
	    	k++;
	    	j++;
		}
		
		return j+1;
	}
}
