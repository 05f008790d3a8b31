/*
 * Holds one citizen document record (index, date text, capture millis, document number and type,
 * and raw DG1, DG2, DG11 and DG13 byte arrays) and can travel in an Android Parcel. Equality and
 * hashing cover every field, comparing the four byte arrays by content. toString renders the DG1
 * bytes through DG1_Dnie.
 */
package com.torsanor.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

public class CitizenDO implements Parcelable
{
	public static final Parcelable.Creator<CitizenDO> CREATOR = new Parcelable.Creator<CitizenDO>()
	{
		public CitizenDO createFromParcel( Parcel in )
		{
			return new CitizenDO( in );
		}

		public CitizenDO[] newArray( int size )
		{
			return new CitizenDO[ size ];
		}
	};
	private final int col_index;
	private final String col_date;
	private final String col_dateMillis;
	private final String col_docNumber;
	private final String col_docType;
	/**
	 * The byte arrays are not final and keep the caller's arrays without copying; the getters
	 * return those same arrays.
	 */
	private byte[] col_dg1;
	private byte[] col_dg2;
	private byte[] col_dg11;
	private byte[] col_dg13;

	public CitizenDO( int Index, String date, String dateMillis, String docNumber, String docType, byte[] dg1, byte[] dg2, byte[] dg11, byte[] dg13 )
	{
		col_index = Index;
		// Strings are trimmed, so a null string argument throws NullPointerException; the byte
		// arrays are stored as given.
		col_date = date.trim();
		col_dateMillis = dateMillis.trim();
		col_docNumber = docNumber.trim();
		col_docType = docType.trim();
		col_dg1 = dg1;
		col_dg2 = dg2;
		col_dg11 = dg11;
		col_dg13 = dg13;
	}

	/**
	 * Reads in the order writeToParcel writes: an int, four strings, then DG1, DG2, DG11 and DG13;
	 * both sides must change together.
	 */
	private CitizenDO( Parcel in )
	{
		col_index = in.readInt();
		col_date = in.readString();
		col_dateMillis = in.readString();

		col_docNumber = in.readString();
		col_docType = in.readString();

		col_dg1 = in.createByteArray();
		col_dg2 = in.createByteArray();
		col_dg11 = in.createByteArray();
		col_dg13 = in.createByteArray();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public boolean equals( Object obj )
	{
		boolean result = false;

		// Requires the exact same runtime class, so a subclass instance never compares equal.
		if( obj == null )
		{
			result = false;
		}
		else if( !obj.getClass().equals( getClass() ) )
		{
			result = false;
		}
		else if( obj == this )
		{
			result = true;
		}
		else
		{
			CitizenDO o = (CitizenDO) obj;
			// Equality compares every field, including the data groups.
			result = col_index == o.col_index
					&& Arrays.equals( new Object[] { col_date, col_dateMillis, col_docNumber, col_docType },
							new Object[] { o.col_date, o.col_dateMillis, o.col_docNumber, o.col_docType } )
					&& Arrays.deepEquals( new byte[][] { col_dg1, col_dg2, col_dg11, col_dg13 },
							new byte[][] { o.col_dg1, o.col_dg2, o.col_dg11, o.col_dg13 } );
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		// deepHashCode hashes each byte array by content, matching deepEquals, so equal records
		// hash equally.
		return Arrays.hashCode( new Object[] { col_index, col_date, col_dateMillis, col_docNumber, col_docType } ) * 31
				+ Arrays.deepHashCode( new byte[][] { col_dg1, col_dg2, col_dg11, col_dg13 } );
	}

	public byte[] getDG1()
	{
		return col_dg1;
	}

	public byte[] getDG11()
	{
		return col_dg11;
	}

	public byte[] getDG13()
	{
		return col_dg13;
	}

	public byte[] getDG2()
	{
		return col_dg2;
	}

	public String getDate()
	{
		return col_date;
	}

	public String getDateMillis()
	{
		return col_dateMillis;
	}

	public String getDocNumber()
	{
		return col_docNumber;
	}

	public String getDocType()
	{
		return col_docType;
	}

	public int getIndex()
	{
		return col_index;
	}

	@Override
	public String toString()
	{
		// Builds a new DG1_Dnie from the DG1 bytes on every call and appends its text after the
		// document number and type.
		return new StringBuilder( "[" ).append( col_index ).append( "]: DOC Number: " ).append( col_docNumber ).append( " (" ).append( col_docType ).append( "): " ).append( new DG1_Dnie( getDG1() ).toString() ).toString();
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeInt( col_index );
		dest.writeString( col_date );
		dest.writeString( col_dateMillis );

		dest.writeString( col_docNumber );
		dest.writeString( col_docType );

		// The byte arrays follow the strings in the fixed order the Parcel constructor reads them.
		dest.writeByteArray( col_dg1 );
		dest.writeByteArray( col_dg2 );
		dest.writeByteArray( col_dg11 );
		dest.writeByteArray( col_dg13 );
	}
}
