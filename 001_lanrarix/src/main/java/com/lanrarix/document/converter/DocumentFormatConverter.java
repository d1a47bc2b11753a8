package com.lanrarix.document.converter;

import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.ModuleTiming;

/**
 * Interface for performing document format conversions
 * 
 */
public interface DocumentFormatConverter
{
	/**
	 * @param populatedFilesToDelete A Collection of PopulatedDocuments. The implementation
	 *		should examine this Collection and choose its source implicitly.
	 * @param conversionInstruction Details of the conversionFormat to perform
	 * @return A BasicDocument
	 * @throws ConversionException The base Exception 
	 */
	public BasicDocument convert(
		final PopulatedFilesCollection populatedFilesToDelete,
	 	final ConversionInstruction 	conversionInstruction) 
			throws ConversionException;
		
	/**
	 * Stops this converter. It declares no checked exception, so an implementation must handle its
	 * own failures while stopping rather than passing them to the caller.
	 */
	public void shutdown();
	
	/**
	 * Set a ModuleTiming - implementations of the converter are encouraged to
	 * use this to aid in debugging / tuning / information etc.
	 */
	public void setModuleTiming( ModuleTiming timing );
	
	/**
	 * Attempt repair
	 */
	public boolean repair();
	
	/**
	 * <p>Whether this converter instance is local
	 * to the Java virtual machine.</p>
	 * <p>
	 * Local converters do not require
	 * downstream conversion services (eg
	 * OpenOffice) to function. They
	 * can also be run concurrently.
	 * </p>
	 *
	 * @return Whether this converter instance is local
	 * to the Java virtual machine.
	 */
	public boolean isLocal();

	/**
	 * @return a user friendly description of this converter.
	 * Intended for UIs and the like.
	 */
	public String getDescription();

	
	
	/**
	 * Do a simple and quick, but 'representative' conversion to
	 * check things are hunky dory
	 */
	public void kickTheTyres() throws ConversionException;

}
