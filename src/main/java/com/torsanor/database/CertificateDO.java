/*
 * Holds one certificate record (index, date text, capture millis, document number, common name,
 * issuer and raw certificate bytes) and can travel in an Android Parcel. Equality and hashing
 * cover every field, comparing the certificate by byte content.
 */
package com.torsanor.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class CertificateDO implements Parcelable
{
	public static final Parcelable.Creator<CertificateDO> CREATOR = new Parcelable.Creator<CertificateDO>()
	{
		public CertificateDO createFromParcel( Parcel in )
		{
			return new CertificateDO( in );
		}

		public CertificateDO[] newArray( int size )
		{
			return new CertificateDO[ size ];
		}
	};
	private final int col_index;
	private final String col_date;
	private final String col_dateMillis;
	private final String col_docNumber;
	private final String col_cn;
	private final String col_issuer;
	/**
	 * Not final and kept as the caller's array without copying; getCert returns that same array.
	 */
	private byte[] col_cert;

	public CertificateDO( int Index, String date, String dateMillis, String docNumber, String CN, String Issuer, byte[] cert )
	{
		col_index = Index;
		// Each string is trimmed, so a null string argument throws NullPointerException.
		col_date = date.trim();
		col_dateMillis = dateMillis.trim();
		col_docNumber = docNumber.trim();
		col_cn = CN.trim();
		col_issuer = Issuer.trim();

		col_cert = cert;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: an int, five strings, then the byte array;
	 * changing one side without the other shifts every later field.
	 */
	private CertificateDO( Parcel in )
	{
		col_index = in.readInt();
		col_date = in.readString();
		col_dateMillis = in.readString();

		col_docNumber = in.readString();
		col_cn = in.readString();
		col_issuer = in.readString();

		col_cert = in.createByteArray();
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

		// Requires the exact same runtime class, so a subclass instance never equals a
		// CertificateDO.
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
			CertificateDO o = (CertificateDO) obj;
			// Equality compares every field, including the certificate bytes.
			result = col_index == o.col_index
					&& Arrays.equals( new Object[] { col_date, col_dateMillis, col_docNumber, col_cn, col_issuer },
							new Object[] { o.col_date, o.col_dateMillis, o.col_docNumber, o.col_cn, o.col_issuer } )
					&& Arrays.equals( col_cert, o.col_cert );
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		// Mirrors equals: Arrays.hashCode accepts null strings and the certificate contributes by
		// content, so equal records hash equally.
		return Arrays.hashCode( new Object[] { col_index, col_date, col_dateMillis, col_docNumber, col_cn, col_issuer } ) * 31
				+ Arrays.hashCode( col_cert );
	}

	public String getCN()
	{
		return col_cn;
	}

	public byte[] getCert()
	{
		return col_cert;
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

	public int getIndex()
	{
		return col_index;
	}

	public String getIssuer()
	{
		return col_issuer;
	}

	@Override
	public String toString()
	{
		return new StringBuilder( "[" ).append( col_index ).append( "]: DOC Number: " ).append( col_docNumber ).append( col_cn ).toString();
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeInt( col_index );
		dest.writeString( col_date );
		dest.writeString( col_dateMillis );

		dest.writeString( col_docNumber );
		dest.writeString( col_cn );
		dest.writeString( col_issuer );

		dest.writeByteArray( col_cert );
	}
}
