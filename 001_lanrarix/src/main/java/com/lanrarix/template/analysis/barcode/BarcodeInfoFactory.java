package com.lanrarix.template.analysis.barcode;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class produces a BarcodeInfo object from either: (1) a barcode type, (2) a barcode
 * description string from a template, or (3) a barcode description string from the data source,
 * possibly merged with settings from the template description.
 */
public class BarcodeInfoFactory {

  public static final String     BARCODE_SETTING_SEPARATOR = DMProperties.getString("lanrarix.populator.barcode.separator.setting");
  /**
   * Union of every alias of every setting across all barcode types. A name shared by several types
   * appears once, and the set cannot be modified. Loading this class initializes each BarcodeInfo
   * subclass listed.
   */
  public static final Set<String> ALL_BARCODE_SETTING_NAMES_AND_ALIASES = 
    combine(new String[][]
            { BarcodeInfoCode39.BARCODE_SETTING_NAMES_FLAT,
              BarcodeInfoCode128.BARCODE_SETTING_NAMES_FLAT,
              BarcodeInfoPdf417.BARCODE_SETTING_NAMES_FLAT,
              BarcodeInfoItf14.BARCODE_SETTING_NAMES_FLAT,
              BarcodeInfoIMb.BARCODE_SETTING_NAMES_FLAT,
              BarcodeInfoQR.BARCODE_SETTING_NAMES_FLAT
            });

  private static Set<String> combine(String[][]names) {
    HashSet<String> namesSet = new HashSet<String>();
    for (String[] barcodeInfo : names) {
      namesSet.addAll(Arrays.asList(barcodeInfo));
    }
    return Collections.unmodifiableSet(namesSet);
  }

  /**
   * Generate a barcode info object from a barcode type.
   *
   * @param type the type of barcode
   * @return BarcodeInfo populated with the defaults for that barcode type
   * @throws BarcodeException if an invalid input is detected
   */
  public static BarcodeInfo generate(BarcodeType type) throws BarcodeException {
    // With no value and no settings, the result holds only the type's defaults.
    BarcodeInfo result = combine(type, null, null, null);
    result.validate(true);
    return result;
  }

  public static BarcodeInfo generate(String templateDescription) throws BarcodeException
  {
    BarcodeParsedValue parsed = BarcodeValueParser.parseBarcodeDetails(templateDescription);
    // The type comes from the description itself. If it parses to null, combine throws "Unknown
    // barcode type".
    BarcodeInfo result = combine(parsed.type, null, parsed.value, parsed.settings);
    result.validate(true);
    return result;
  }

  public static BarcodeInfo generate(BarcodeType type, String valueAndSettings) throws BarcodeException {
    BarcodeParsedValue parsed = BarcodeValueParser.parseBarcodeDetails(valueAndSettings);
    // The given type is always used; any type written inside valueAndSettings is ignored.
    BarcodeInfo result = combine(type, null, parsed.value, parsed.settings);
    result.validate(true);
    return result;
  }

  public static BarcodeInfo generate(BarcodeInfo infoFromTemplate, String dataValue) throws BarcodeException
  {
    BarcodeInfo result = null;
    // A null data value falls back to the template's value, so infoFromTemplate must not be null
    // in that case. A value that StringUtilities.isEmpty reports as empty returns null instead of
    // a BarcodeInfo.
    if (dataValue == null) {
      dataValue = infoFromTemplate.getBarcodeValue();
    }
    if ( ! StringUtilities.isEmpty(dataValue)) {
      BarcodeParsedValue parsed = BarcodeValueParser.parseBarcodeDetails(dataValue);
      // A type written in the data overrides the template's type.
      BarcodeType barcodeType = getType(infoFromTemplate, parsed.type);
      if (barcodeType == null) {
        throw new BarcodeException("No type information available for barcode",
                                   new String[] {
                                     "The template or the data must specify a known barcode type: " +
                                     BarcodeGeneratorFactory.getKnownTypes()
                                   });
      }
      result = combine(barcodeType, infoFromTemplate, parsed.value, parsed.settings);
      // Data-time results use validate(false), while the template-time generate methods pass true.
      result.validate(false);
    }
    return result;
  }

  public static BarcodeType getBarcodeType(String value){
    BarcodeType type = null;
    // Null input returns null without parsing.
    if (value != null) {
      type = BarcodeValueParser.parseBarcodeDetails(value).type;
    }
    return type;
  }

  /**
   * This method populates the returned BarcodeInfo object with a barcode type, a value and a set of
   * settings.
   *
   * @param barcodeType which type of barcode to create: defines the concrete class
   * @param baseFromTemplate the settings from the template, if any
   * @param barcodeValue the string describing the value of the barcode
   * @param settings the list of settings specific to the barcode type
   * @return the concrete BarcodeInfo class
   * @throws BarcodeException if the barcode type is unknown or a setting is invalid
   */
  private static BarcodeInfo combine(BarcodeType barcodeType,
                                     BarcodeInfo baseFromTemplate,
                                     String barcodeValue,
                                     List<String[]> settings) throws BarcodeException
  {
    BarcodeInfo barcodeInfo;

    // The comparison starts from the constant, so a null type matches no branch and reaches the
    // unknown-type exception. The template base is passed even when it is of another type; the
    // constructors then copy only the shared settings.
    if (BarcodeType.CODE_39.equals(barcodeType)) {
      barcodeInfo = new BarcodeInfoCode39(baseFromTemplate);
      barcodeInfo.setValuesFrom(barcodeValue, barcodeType, settings);
    } else if (BarcodeType.CODE_128.equals(barcodeType)) {
      barcodeInfo = new BarcodeInfoCode128(baseFromTemplate);
      barcodeInfo.setValuesFrom(barcodeValue, barcodeType, settings);
    } else if (BarcodeType.PDF_417.equals(barcodeType)) {
      barcodeInfo = new BarcodeInfoPdf417(baseFromTemplate);
      barcodeInfo.setValuesFrom(barcodeValue, barcodeType, settings);
    } else if (BarcodeType.ITF_14.equals(barcodeType)) {
      barcodeInfo = new BarcodeInfoItf14(baseFromTemplate);
      barcodeInfo.setValuesFrom(barcodeValue, barcodeType, settings);
    } else if (BarcodeType.IMb.equals(barcodeType)) {
      barcodeInfo = new BarcodeInfoIMb(baseFromTemplate);
      barcodeInfo.setValuesFrom(barcodeValue, barcodeType, settings);
    } else if (BarcodeType.QR_CODE.equals(barcodeType)) {
      barcodeInfo = new BarcodeInfoQR(baseFromTemplate);
      barcodeInfo.setValuesFrom(barcodeValue, barcodeType, settings);
    } else {
      throw new BarcodeException("Unknown barcode type [" + barcodeType + "]",
                                 new String[] { "Specify a known barcode type: " + BarcodeGeneratorFactory.getKnownTypes() });
    }

    return barcodeInfo;
  }

  /**
   * Merge the barcode type data from the template and data sources.
   *
   * @param infoFromTemplate the settings from the template, may be null
   * @param overrideType the type from the data, which wins when not null
   * @return The barcode type, if available
   */
  private static BarcodeType getType(BarcodeInfo infoFromTemplate, BarcodeType overrideType)
  {
    // Returns null only when neither the template nor the data gives a type.
    BarcodeType type = null;
    if (infoFromTemplate != null) {
      type = infoFromTemplate.getType();
    }
    if (overrideType != null) {
      type = overrideType;
    }
    return type;
  }
}
