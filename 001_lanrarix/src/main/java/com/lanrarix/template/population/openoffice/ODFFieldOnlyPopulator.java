/*
 * Rewrites a zipped ODF document entry by entry, filling in fields only in the entry named
 * content.xml and copying every other entry unchanged. The content.xml bytes are streamed in
 * chunks through an ODFContentManipulator bound to the data provider and the output stream.
 * setDataProvider must be called before entries are processed, because the provider is read when
 * content.xml is reached.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.pipeline.openoffice.ODFContentManipulator;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.Populator;
import com.lanrarix.util.pipeline.TaskException;
import com.lanrarix.util.pipeline.impl.BasicZipStreamDataWorker;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Populates only the fields of an ODF document, copying all other entries unchanged.
 */
public class ODFFieldOnlyPopulator extends BasicZipStreamDataWorker implements Populator {

	private DataProvider dataProvider;

	public ODFFieldOnlyPopulator() throws IOException {
		super();
	}

	@Override
	protected void processEntry(ZipEntry inEntry, ZipInputStream in,
			ZipOutputStream out) throws IOException, TaskException {

		// the fields are enclosed in the content.xml file
		if ("content.xml".equals(inEntry.getName())) { //$NON-NLS-1$
			// Only the name is carried over, so the rewritten content gets its own size and
			// checksum rather than the input entry's.
			out.putNextEntry(new ZipEntry(inEntry.getName()));
			ODFContentManipulator manipulator = new ODFContentManipulator(
					dataProvider, out);
			try {
				int l;
				// Each read fills the inherited buffer, and only the first l bytes are passed on.
				// The loop ends when read returns -1 at the end of this entry.
				while ((l = in.read(this.buffer)) != -1) {
					manipulator.manipulate(this.buffer, 0, l);
				}
			} catch (TemplateParseException e) {
				// Template parse errors are wrapped so they surface as the worker's declared
				// failure type.
				throw new TaskException(e);
			}
			out.closeEntry();
		} else {
			duplicateEntry(inEntry, in, out);
		}
	}
	public DataProvider getDataProvider() {
		return dataProvider;
	}
	@Override
	public void setDataProvider(DataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

}
