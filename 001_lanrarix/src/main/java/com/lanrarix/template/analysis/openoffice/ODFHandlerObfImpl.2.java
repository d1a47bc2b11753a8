package com.lanrarix.template.analysis.openoffice;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.openoffice.ODFContentAnalyzer.BufferedElement;
import com.lanrarix.template.analysis.openoffice.ODFContentAnalyzer.BufferedElementList;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.WritableCharArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ODFHandlerObfImpl extends ODFHandler implements XMLComponentHandler {


	private final static int DM_CHUNK_MAX_IN_MEMORY = DMProperties.getInt("lanrarix.analyzer.chunk.maxInMemory", 4 * 1024);

	private final SectionManager sectionManager = new SectionManager();

	private XMLContext xmlContext;

	private final ODFTemplateAnalysis analysis;

	private final boolean allowPaddedFields;

	private final boolean plainTextMarkupActive;

	private final PlainTextFieldCollector plainTextFieldCollector;

	private final List commentSections = new ArrayList();

	
	
	@Override
	public void contentChunk(WritableCharArray buffer, final long streamIdx,
			BufferedElementList history, BufferedElementList future)
			throws IOException, TemplateParseException {
		
		// The limit is read once at class load and defaults to 4 * 1024 = 4096 characters; a
		// larger chunk aborts analysis with an unchecked exception.
		if (buffer.length() > DM_CHUNK_MAX_IN_MEMORY) {
			throw new RuntimeException(
					"Chunk bigger ("+ buffer.length() + ") than configured max. "
					+ "The property \"" + "lanrarix.analyzer.chunk.maxInMemory" 
					+ "\" controls this and is set to:" + DM_CHUNK_MAX_IN_MEMORY);
		}

		if (plainTextMarkupActive) {
			// streamIdx is the index of the chunk's last character, so a 10-character chunk ending
			// at 109 starts at 100.
			final long totalChunkStartIdx = streamIdx - buffer.length() + 1;
			try {

				plainTextFieldCollector.process(buffer, streamIdx, xmlContext, history, future);

				CollectingPlainTextField plainTextField;
				while ((plainTextField = plainTextFieldCollector.next())!=null) {
					String fieldName = allowPaddedFields ? plainTextField.getFieldName().trim() : plainTextField.getFieldName();

					if (plainTextField.isComment()) {

						final BufferedElementList historyAtStartOfComment  = plainTextField.fieldStartHistoryView;
						long startIdx = plainTextField.startIdx;
						long endIdx = plainTextField.endIdx;

						// Only the first skip section can move the comment's start earlier.
						final SimpleTemplateSkipSection firstSkip = plainTextField.getSkipSections() == null ? null : plainTextField.getSkipSections()[0];

						if (firstSkip != null){
							startIdx = firstSkip.getStartIndex();}


						final BufferedElement[] enclosingParaOrHeadingElements = getEnclosingParaOrHeadingElements(historyAtStartOfComment, future, false);
						final BufferedElement enclosingParaOrHeadingStart = enclosingParaOrHeadingElements[0];
						final BufferedElement enclosingParaOrHeadingEnd = enclosingParaOrHeadingElements[1];

						// When both ends of the enclosing paragraph or heading are found, the
						// whole element is skipped. This replaces both the comment bounds and any
						// skip-section start.
						if (enclosingParaOrHeadingStart != null && enclosingParaOrHeadingEnd != null){
							startIdx = enclosingParaOrHeadingStart.getStartIdx();
							endIdx = enclosingParaOrHeadingEnd.endIdx;
						}

						// addSkipSection may return null, and only non-null sections are kept.
						final SimpleTemplateSkipSection commentSection = sectionManager.addSkipSection(startIdx,endIdx);
						if(commentSection != null)
						{    
							commentSections.add(commentSection);
						}

						// Comments are never validated or passed to processField.
						continue;
					}

					// When padding is allowed, a whitespace-only name trims to empty and is
					// dropped here.
					if (fieldName.length()<1)
						continue;
					if ((Character.isLetter(fieldName.charAt(0))			// field must start with a letter or a marker character and not end in whitespace
							|| ('$' == fieldName.charAt(0))
							|| ('{' == fieldName.charAt(0))
							|| ('[' == fieldName.charAt(0))) && !Character.isWhitespace(fieldName.charAt(fieldName.length()-1)))
					{
						// The field's skip sections are registered before the field itself is
						// processed.
						final SimpleTemplateSkipSection[] skipSections = plainTextField.getSkipSections();
						if (skipSections !=null){
							for (int i = 0; i < skipSections.length; i++) {
								final SimpleTemplateSkipSection skipSection = skipSections[i];
								sectionManager.addSkipSection(skipSection.getStartIndex(), skipSection.getEndIndex());
							}

						}

						processField(true, fieldName, plainTextField.startIdx, plainTextField.endIdx, true, false, history, future, buffer);

					}

				}
			} catch (TemplateParseException e) {
				// Pending collected fields are dropped before the error is reported against the
				// chunk's start index.
				plainTextFieldCollector.clear();
				handleError(e, totalChunkStartIdx);
			}
		}

    }

	
	private void recordSafeWriteArea(WritableCharArray tag, long streamIdx, BufferedElementList history,
			BufferedElementList future) {

		// Without an XML context there is no tag lineage, so no writable area is recorded.
		if (xmlContext == null) {
			return;
		}

		final String [] lineageStrings = xmlContext.getTagLineage(true,true);
		if( lineageStrings!= null && lineageStrings.length > 0 ){
			final boolean isOpenPara = isOpenParaTag(tag);
			final boolean isClosePara = isCloseParaTag(tag);
			final boolean isOpenSpan = isOpenSpanTag(tag);
			final boolean isCloseSpan = isCloseSpanTag(tag);
			final boolean isInsideFrame = insideFrame(lineageStrings);
			final boolean isInsideShape = insideShape(lineageStrings);


			// history.get(0) is treated as the element directly before this tag. The loops below
			// stop at the first tag they meet, which is taken as the nearest one.
			final boolean previousElementWasPlainContent = history.size()>0 && history.get(0).isTag ==false;
			if (previousElementWasPlainContent) {
				// previous plain content inside a paragraph or span is writable
				final boolean contextIsPara = contextParentIs("<text:p");
				final boolean contextIsSpan = contextParentIs("<text:span");
				if (contextIsPara || contextIsSpan) {
					final BufferedElement prevChunk = history.get(0);   
					analysis.addWritableArea(prevChunk.getStartIdx(), 
							prevChunk.endIdx +1,contextIsSpan,isInsideFrame,isInsideShape,false);
				}
			}

			if (isOpenPara || isOpenSpan) {    // find next tag and record writable area in between
				for (int i = 0; i < future.size(); i++) {
					final BufferedElement nextTag = future.get(i);
					if (nextTag.isTag ) {
						// The next tag's start is its end index minus its length plus one, so the
						// area runs from just after this tag up to that start. For example, if
						// this tag ends at 49 and an 11-character next tag ends at 70, the area is
						// 50 to 60.
						analysis.addWritableArea(streamIdx + 1, nextTag.endIdx - nextTag.data.length() +1,isOpenSpan,isInsideFrame,isInsideShape,false);
						break;
					}
				}
			}

			if (isClosePara || isCloseSpan) {    // find previous tag
				for (int i = 0; i < history.size(); i++) {
					final BufferedElement prevTag = history.get(i);
					if (prevTag.isTag ) {
						// The area ends at this closing tag's own start index.
						analysis.addWritableArea(prevTag.endIdx + 1, streamIdx - tag.length() +1,isCloseSpan,isInsideFrame,isInsideShape,false);
						break;
					}
				}

				if (isClosePara){
					for (int i = 0; i < future.size(); i++) {
						final BufferedElement nextTag = future.get(i);
						if (nextTag.isTag ) {
							analysis.addWritableArea(streamIdx + 1, nextTag.endIdx - nextTag.data.length() +1,false,isInsideFrame,isInsideShape,true);
							break;
						}
					}
				}
			}

			boolean isOpenAndCloseParaOrHeading = isOpenAndCloseTag(tag, "<text:p") || isOpenAndCloseTag(tag,"<text:h");
			if (isOpenAndCloseParaOrHeading) {    
				boolean requiresArtificialPara = true;

				// A self-closing paragraph or heading gets zero-length areas at its start and just
				// after its end.
				analysis.addWritableArea(streamIdx - tag.length() +1,streamIdx - tag.length() +1,isCloseSpan,isInsideFrame,isInsideShape,true);
				analysis.addWritableArea(streamIdx + 1,streamIdx + 1,isCloseSpan,isInsideFrame,isInsideShape,true);
			}


			/* record the area next to a tag whose parent is a paragraph or a span */
			if(lineageStrings.length >1){
				// lineageStrings[0] is this tag and [1] its parent. The frame and shape checks are
				// redone over the parent's lineage.
				final String parentTag = lineageStrings[1];
				final String [] parentLineageStrings = new String[lineageStrings.length-1];
				System.arraycopy(lineageStrings, 1, parentLineageStrings, 0, parentLineageStrings.length);

				final boolean isInsideFrame1 = insideFrame(parentLineageStrings);
				final boolean isInsideShape1 = insideShape(parentLineageStrings);


				final boolean parentIsOpenPara = isOpenParaTag(new WritableCharArray(parentTag));
				final boolean parentIsOpenSpan = isOpenSpanTag(new WritableCharArray(parentTag));

				if (parentIsOpenPara || parentIsOpenSpan) {
					final boolean isStandaloneTag = isOpenAndCloseTag(tag);


					if (isOpenTag(tag) || isStandaloneTag) {  
						if (history.size()>0) {
							for (int i = 0; i < history.size(); i++) {
								final BufferedElement prevTag = history.get(i);
								if (prevTag.isTag) {
									analysis.addWritableArea(prevTag.endIdx + 1,streamIdx - tag.length() +1,parentIsOpenSpan,isInsideFrame1,isInsideShape1,false);
									break;
								}
							}
						}
					} else if ((isCloseTag(tag) || isStandaloneTag)) {
						for (int i = 0; i < future.size(); i++) {
							final BufferedElement nextTag = future.get(i);
							if (nextTag.isTag) {
								analysis.addWritableArea(streamIdx + 1,nextTag.endIdx - nextTag.data.length() +1,parentIsOpenSpan,isInsideFrame1,isInsideShape1,false);
								break;
							}
						}
					}
				}
			}
		}
	}


	
}
