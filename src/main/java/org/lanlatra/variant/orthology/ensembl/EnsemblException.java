/*
 * Checked exception that EnsemblRestService.generate throws when its input file is missing or its
 * reader fails, and each constructor only passes its arguments on to Exception.
 */
package org.lanlatra.variant.orthology.ensembl;

/**
 * Checked exception for this package
 *
 */
public class EnsemblException extends Exception {

  private static final long serialVersionUID = -7143180612259921831L;

  public EnsemblException() {
    super();
  }

  public EnsemblException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public EnsemblException(String message, Throwable cause) {
    super(message, cause);
  }

  public EnsemblException(String message) {
    super(message);
  }

  public EnsemblException(Throwable cause) {
    super(cause);
  }

}
