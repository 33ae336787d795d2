package com.zendalix.jdbc1;

import com.zendalix.jdbc.FMColumnValue;

import java.io.ByteArrayInputStream;

/** An InputStream over the bytes of one column value. **/
public class FMInputStream extends ByteArrayInputStream
{
	public FMInputStream(FMColumnValue value)
	{
		// ByteArrayInputStream reads this array in place and takes no copy.
		super(value.getValue());
	}
}
