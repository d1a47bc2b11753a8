package com.lanrarix.document.converter;

import com.lanrarix.template.population.PopulatedFilesCollection;

import java.io.Serializable;

public class RemoteConvertRequest implements Serializable {

  private final PopulatedFilesCollection documents;
  private final ConversionInstruction instruction;
  private final boolean isTyreKick;

  /**
   * Request to conversion service.
   *
   * @param documents
   * @param instruction
   */
  public RemoteConvertRequest(final PopulatedFilesCollection documents, final ConversionInstruction instruction) {
    this(documents, instruction, false);
  }

  /**
   * Request to check if conversion service is talking.
   * Being a 'kick the tyres' (as in prof. car check) type request,
   * this request is labeled isTyreKick==true.
   */
  public RemoteConvertRequest(final boolean isTyreKick) {
    this(null, null, isTyreKick);
  }

  private RemoteConvertRequest(final PopulatedFilesCollection documents, final ConversionInstruction instruction, final boolean isTyreKick) {
    this.documents = documents;
    this.instruction = instruction;
    this.isTyreKick = isTyreKick;
  }

	public PopulatedFilesCollection getDocuments() {
		return documents;
	}

	public ConversionInstruction getInstruction() {
		return instruction;
	}

	public boolean isTyreKick() {
		return isTyreKick;
	}

}
