package app.abr;

/** Thrown when parsing fails. */
public class ParserException extends ParsingError {

  /**
   * Carries no description.
   */
  public ParserException() {}

  public ParserException(String description) {
    super(description);
  }
}
