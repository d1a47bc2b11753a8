/*
 * Combines rendered documents into the single file returned to a client. mergePDFRenderResults
 * merges each element set into its own temporary PDF through mergePDFItems, which pads with blank
 * pages on request and adds page, document and error totals to shared atomic collectors, then
 * returns the lone PDF or zips them all. zipRenderResults instead zips each rendered file
 * unchanged under its instruction's output name. Both paths delete their temporary output when a
 * step fails and log size, pages, source count and elapsed time on success.
 */
package com.lanrarix.web.service.rest.render;

import com.lanrarix.document.DocumentRenderResult;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.RenderResultWithFile;
import com.lanrarix.web.service.common.ServiceResultRenderIntermediateSuccess;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.init.ServiceProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

class MultiRenderMerger {
	
	private static final Logger log = LogManager.getLogger(MultiRenderMerger.class);
	
	/**
	 * Loaded with getResourceAsStream, so a name without a leading slash resolves next to this
	 * class in its package; it is the A4 portrait blank used when no size-matched page is found.
	 */
	private static final String DEFAULT_BLANK_PAGE_RESOURCE = "blankPdfA4Portrait.pdf";
	
	
	static RenderResultWithFile mergePDFRenderResults(
			MultiRenderPdfMergeInstruction instruction, MultiRenderMergeZipFileNameGenerator nameGenerator) 
	throws IOException {
		
		long startTime = System.currentTimeMillis();
		
		// These collectors total pages, documents and the error flag across every mergePDFItems
		// call, since each call only adds to them.
		AtomicInteger pageCountCollector = new AtomicInteger(0);
		AtomicInteger docCountCollector  = new AtomicInteger(0);
		AtomicBoolean errorsCollector	 = new AtomicBoolean(false);
		File resultFile = null;
    	int pdfsCount = 0;
    	boolean successful = false;
    	List<NamedFile> mergedPdfs = new ArrayList<NamedFile>();
		try {					        	
        	// pdfs aliases mergedPdfs, so the catch block can delete every PDF merged before a
        	// failure.
        	List<NamedFile> pdfs = mergedPdfs;
        	// if there is more than one element set, then a zip (of pdfs) will always be returned.        	
        	
        	for(MultiRenderPdfMergeInstruction.MultiRenderPdfMergeElementSet set : instruction.items()) {
        		File mergedPdf = mergePDFItems(set.getItems(), pageCountCollector, docCountCollector, errorsCollector);
        		pdfs.add(new NamedFile(mergedPdf, set.getOverrideName()));
        	}
 
        	// One set without the compress flag returns that merged PDF itself; otherwise,
        	// including a single set with the flag, the PDFs go into a zip.
        	if (pdfs.size() <= 1 && !instruction.isCompressSingleDocument()) {
        		resultFile = pdfs.get(0).getFile();
        		pdfsCount = 1;
        	} else {   
        		//create a zip file of all the resulting pdfs
        		resultFile = FileUtilities.createTempFile("dmm", ".zip");        		
        		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(resultFile));
        		
        		try {
        			for (int i=0; i < pdfs.size(); i++) {
        				String overrideName = pdfs.get(i).getFileName();
        				// The generator strips the format's extension from the override, falls
        				// back to its base name when empty and numbers repeats, so two unnamed
        				// sets under base a with a .pdf format become a.pdf and a1.pdf.
        				ZipEntry z1 = new ZipEntry(nameGenerator.generate(overrideName));
        				zout.putNextEntry(z1);
        				FileUtilities.streamOut(pdfs.get(i).getFile(), zout);
        				FileUtilities.delete(pdfs.get(i).getFile());
        				++pdfsCount;
        			}
        			zout.finish();        			
        		} finally {
        			FileUtilities.close(zout);
        		}
        	}
        	
		} catch (Throwable e) {
			// On failure the instruction is cleaned up and any merged PDFs and partial result file are removed.
			instruction.cleanup();
			for (NamedFile pdf : mergedPdfs) {
				FileUtilities.delete(pdf.getFile());
			}
			if (!successful) {
				FileUtilities.delete(resultFile);
			}
			// The original throwable is rethrown after cleanup, so callers see the real cause.
			throw e;
		}
		
		successful = true;
		instruction.cleanup();
		if (!successful) {
			FileUtilities.delete(resultFile);
		}
		

    	// The last argument is true whenever the result file is a zip.
    	DocumentRenderResult result = new DocumentRenderResult(
				resultFile.length(), 
				pageCountCollector.get(), 
				errorsCollector.get(), 
				null,
				pdfsCount > 1 || instruction.isCompressSingleDocument());     	

    	
    	// log the something
    	StringBuilder msg = new StringBuilder();
    	if (pdfsCount > 1) {
    		msg.append("Merge renders into single zip containing " + pdfsCount + " pdfs, size=");
    	} else {
    		// only one pdf
    		msg.append("Merge renders into single pdf size=");
    	}
    	
    	msg.append(resultFile.length());
    	msg.append(" pages=");
    	msg.append(pageCountCollector);
    	msg.append(" from ");
    	msg.append(docCountCollector);
    	msg.append(" templates took ms:");
    	msg.append(System.currentTimeMillis() - startTime);
    	log.info(msg.toString());
    	
    	return new RenderResultWithFile(result, resultFile);
	}
		

	
	
	
	/**
	 * Merges one set's items, in list order, into a new temporary PDF and returns it. Before an
	 * item, a blank page goes in when the running count is odd and the item asks to pad to an even
	 * page, or the count is even and it asks to pad to an odd page: with 3 pages so far and
	 * pad-to-even, one blank makes 4 and the item follows. The file is deleted if any step fails.
	 */
	static File mergePDFItems(List<MultiRenderPdfMergeElement> items, 
			AtomicInteger pageCountCollector, AtomicInteger docCountCollector, AtomicBoolean errorCollector) 
		throws IOException {
		boolean successful = false;
		File pdfFile = null;
    	int pageCountThisMerge = 0;
		List<InputStream> streamsToClose = null;
		File prevMergedFile = null;		
    	try {
    		pdfFile = FileUtilities.createTempFile("renderMerge", ".pdf");
			PDFMergerUtility merger = new PDFMergerUtility();
			merger.setDestinationFileName(pdfFile.getPath()); 
			// set the producer string if needed. 
			if ( ServiceProperties.getBoolean("render.pdf.setProducer.enabled", true)) {
				PDDocumentInformation pdinfo = new PDDocumentInformation();
				String producer = ServiceProperties.getString("render.pdf.setProducer.string", "Lanrarix");
				pdinfo.setProducer(producer);
				merger.setDestinationDocumentInformation(pdinfo);
			}
			
			for ( MultiRenderPdfMergeElement item  : items) {
				// pad to even or odd page?
				// if the elements are marked according then insert a blank page of the same dimensions.
				// if we're using the default blank page then use an A4 portrait.
				if ((pageCountThisMerge % 2 != 0 && item.paddToEvenPage()) 
						|| (pageCountThisMerge % 2 == 0 && item.paddToOddPage())) {
					String blankPageResource = DEFAULT_BLANK_PAGE_RESOURCE;
					// The blank copies the previous item's last page size, so only the first item
					// of a set, or one after a page of no known size, uses the default.
					if (prevMergedFile != null) {
						// Reads the previous item's file to size the blank; a null answer keeps
						// the A4 default.
						String matching = getBlankPdfMatchingLastPageLayout(prevMergedFile);
						if (matching != null) {
							blankPageResource = matching;
						}
					}						
					InputStream blankPagePdf = MultiRenderMerger.class.getResourceAsStream(blankPageResource);
					// If the resource cannot be found, no blank is added and the page count is
					// left alone.
					if (blankPagePdf != null ) {
						merger.addSource(blankPagePdf);
						if (streamsToClose == null) {
							streamsToClose = new ArrayList<InputStream>();
						}
						// These streams stay open until mergeDocuments has read them and are
						// closed in the finally block.
						streamsToClose.add(blankPagePdf);
						++pageCountThisMerge;
					}
				}
				// Page counts come from each render result, not from reading the PDF.
				pageCountThisMerge += item.renderResult.getDocumentPageCount();
				docCountCollector.incrementAndGet();
				if (item.renderResult.isErrorsDetectedInDocument()) {
					errorCollector.set(true);
				} 
				merger.addSource(item.getFile());
				prevMergedFile = item.getFile();
			}
			// The shared total is raised before merging, so it already includes this set if
			// mergeDocuments then fails.
			pageCountCollector.addAndGet(pageCountThisMerge);
			// merge using temp files only
			merger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
			successful = true;
			return pdfFile;
    	} finally {
			if (!successful) {
				FileUtilities.delete(pdfFile);
			}
			if (streamsToClose  != null) {
				for(InputStream in: streamsToClose ) {
					FileUtilities.close(in);
				}
			}
    	}    	
	}
	
	/**
	 * Looks up a blank-page resource from the last page's size, returning what
	 * PDFBlankPageResource.getByPoints gives; the caller treats null as no match. Width and height
	 * are swapped for 90 or 270 degree rotation, so an 842 by 595 media box rotated 90 is looked
	 * up as 595 wide by 842 high.
	 */
	public static String getBlankPdfMatchingLastPageLayout(File pdfFile) throws IOException {																									
		PDDocument doc = null;
		try {
			doc = PDDocument.load(pdfFile);
			PDPage page = doc.getPage( doc.getNumberOfPages()-1 );
			PDRectangle pageSize = page.getMediaBox();
			int rotation = page.getRotation();
			boolean rotate = (rotation == 90 || rotation == 270);
			float pageWidth  = rotate ? pageSize.getHeight() : pageSize.getWidth();
			float pageHeight = rotate ? pageSize.getWidth()  : pageSize.getHeight();
			return PDFBlankPageResource.getByPoints(pageWidth, pageHeight);
		} finally {
			if (doc != null) {
				doc.close();
			}
		}		
	}
	

	/**
	 * Zips each rendered file under its instruction's output name, summing page counts and OR-ing
	 * error flags; the result is always marked as a zip, and one 8192-byte buffer is reused for
	 * every file.
	 */
	static RenderResultWithFile zipRenderResults(
			Map<RenderInstruction, ServiceResultRenderIntermediateSuccess> results) 
	throws IOException {
		
		long startTime = System.currentTimeMillis();		

		int pageCount = 0; 
		boolean errors = false;
		byte[] buffer = new byte[ 8192 ];
		
		File zipFile = null;
		ZipOutputStream zipOut = null;
		
    	boolean successful = false;
		try {
			zipFile = FileUtilities.createTempFile("renderResult", ".zip");
			zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
			
			for (Map.Entry<RenderInstruction, ServiceResultRenderIntermediateSuccess> entry : results.entrySet()) {
				RenderInstruction instruction = entry.getKey();
				ServiceResultRenderIntermediateSuccess result = entry.getValue();
				pageCount += result.getPageCount();
				errors |= result.getDocumentErrorsDetected();
				File file = result.getRenderedFile();
				
				try {
					// ZipOutputStream rejects a repeated entry name, so two instructions with the
					// same output name fail here; the cause is logged and replaced by a generic
					// IOException.
					zipOut.putNextEntry(new ZipEntry(instruction.getOutputName()));
				} catch (IOException e) {
					log.error("zip putNextEntry failed for ["+file.getName()+"]", e);
					throw new IOException("Render collection failed: zip io failure");
				}
				FileUtilities.streamOut(file, zipOut, buffer);
			}
		} catch (Throwable t) {
			FileUtilities.close(zipOut);
			if (!successful) {
				FileUtilities.delete(zipFile);
			}
			throw t;
		}
		
    	successful = true;
		FileUtilities.close(zipOut);
		if (!successful) {
			FileUtilities.delete(zipFile);
		}

    	DocumentRenderResult result = new DocumentRenderResult(
				zipFile.length(), 
				pageCount, 
				errors, 
				null,
				true);     	

    	
    	// log the something
    	StringBuilder msg = new StringBuilder();
    	msg.append("Zip renders into a zip file size=");
    	msg.append(zipFile.length());
    	msg.append(" pages=");
    	msg.append(pageCount);
    	msg.append(" from ");
    	msg.append(results.size());
    	msg.append(" templates took ms:");
    	msg.append(System.currentTimeMillis() - startTime);
    	log.info(msg.toString());
    	
    	return new RenderResultWithFile(result, zipFile);
	}
	

}
