package com.lanrarix.document.converter;

/**
 * Signals an error in making a request from the Conversion Service. This
 * exception should be thrown in the case where a request has become invalid or
 * expired and cannot be recovered from.
 */
public class ConversionServiceFailureException extends ConversionException
{

	/**
	 * Constructs a ConversionServiceFailureException. This represents exceptions
	 * that occur due to conversion service failures, e.g. a request becomes
	 * invalid or expired or the conversion service blows up in some other way. By
	 * definition, the isDueToServiceFailure member is set true for these.
	 */
	public ConversionServiceFailureException()
	{
		// The flag is inherited from ConversionException. Constructors that take no flag treat the
		// error as a service failure.
		isDueToServiceFailure = true;
	}

	/**
	 * Constructs a ConversionServiceFailureException. This represents exceptions
	 * that occur due to conversion service failures, e.g. a request becomes
	 * invalid or expired or the conversion service blows up in some other way. By
	 * definition, the isDueToServiceFailure member is set true for these.
	 * 
	 * @param msg The exception message.
	 * @param cause The throwable that caused the conversion exception. This
	 * maybe null.
	 */
	public ConversionServiceFailureException( String msg, Throwable cause )
	{
		// Delegates with true, so this form always marks a service failure.
		this( msg, cause, true );
	}

	/**
	 * Constructs a ConversionServiceFailureException. This represents exceptions
	 * that occur in relation to conversion service, but that maybe due to
	 * failures elsewhere in the document processing request.
	 * 
	 * @param msg The exception message.
	 * @param cause The throwable that caused the conversion exception. This
	 * maybe null.
	 * @param isDueToServiceFailure True if failure is due to conversion service,
	 * false others.
	 */
	public ConversionServiceFailureException( String msg, Throwable cause,
			boolean isDueToServiceFailure )
	{
		super( msg, cause );
		this.isDueToServiceFailure = isDueToServiceFailure;
	}

	/**
	 * Constructs a ConversionServiceFailureException.
	 * 
	 * @param s The exception message.
	 */
	public ConversionServiceFailureException( String s )
	{
		super( s );
		isDueToServiceFailure = true;
	}

	/**
	 * Constructs a ConversionServiceFailureException.
	 * 
	 * @param s The exception message.
	 * @param isDueToServiceFailure True if failure is due to conversion service,
	 * false others.
	 */
	public ConversionServiceFailureException( String s,
			boolean isDueToServiceFailure )
	{
		// Lets the caller mark an error raised near the service that did not come from the service
		// itself.
		super( s );
		this.isDueToServiceFailure = isDueToServiceFailure;
	}

	/**
	 * Constructs a ConversionServiceFailureException. This constructor would be
	 * used for wrapping other exceptions. By definition, this is suggestive of
	 * service failure.
	 * 
	 * @param e An exception from some other source that should be wrapped by
	 * this conversion exception.
	 */
	public ConversionServiceFailureException( Throwable e )
	{
		// Wrapping another exception counts as a service failure.
		super( e );
		isDueToServiceFailure = true;
	}

}
