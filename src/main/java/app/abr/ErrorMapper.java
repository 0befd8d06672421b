/*
 * Turns an ExceptionParser.Result into a copy whose error code has been translated into the code
 * to report, while keeping its priority, category and throwable. The translation is decided in
 * order. A fallback code wins whenever one is set. Otherwise codes from -101000 to -101999 pass
 * through, each listed code keeps its value or maps to another, and all other codes become
 * Integer.MIN_VALUE.
 */
package app.abr;

public class ErrorMapper {
   public static ExceptionParser.Result mapResult(ExceptionParser.Result result) {
      return new ExceptionParser.Result(result.priority, result.category, mapErrorCode(result.errorCode, result.fallbackCode), result.throwable);
   }

   /**
    * Integer.MIN_VALUE works as a "none" marker, both for an unset fallback and for an unmapped
    * result.
    */
   private static int mapErrorCode(int errorCode, long fallback) {
      if (fallback != Integer.MIN_VALUE) {
         // A long fallback is cast to int, so any value outside the int range is truncated.
         return (int)fallback;
      } else if (errorCode <= -101000 && errorCode >= -101999) {
         return errorCode;
      } else {
         // Most listed codes map to themselves, but some are renamed; for example, -100878 becomes
         // -100205, -1001 becomes -1004 and -110 becomes -1016.
         switch(errorCode) {
         case -100878:
            return -100205;
         case -100877:
         case -100876:
         case -100875:
         case -100874:
         case -100873:
         case -100872:
         case -100871:
         case -100870:
         case -100859:
         case -100853:
         case -100851:
            // Several codes collapse into -1240000, which is the same base DnpDataSource uses for
            // decrypt failures.
            return -1240000;
         case -100800:
            return -100800;
         case -100801:
            return -100781;
         case -100720:
            return -100720;
         case -100721:
            return -100721;
         case -100722:
            return -100722;
         case -100723:
            return -100723;
         case -100724:
            return -100724;
         case -100700:
            return -100700;
         case -100701:
            return -100701;
         case -100702:
            return -100702;
         case -100703:
            return -100703;
         case -100555:
            return -1000006;
         case -100554:
            return -100507;
         case -100553:
            return -100506;
         case -100520:
         case -100507:
         case -100505:
         case -100502:
            return -1007;
         case -100500:
            return -100500;
         case -100305:
            return -100305;
         case -100301:
            return -100301;
         case -100201:
            return -100201;
         case -2024:
            return -2024;
         case -2023:
            return -2023;
         case -2005:
            return -2005;
         case -2003:
            return -2003;
         case -2002:
            return -2002;
         case -2001:
            return -2001;
         case -2000:
            return -2000;
         case -1010:
            return -1010;
         case -1009:
            return -1009;
         case -1008:
            return -1008;
         case -1007:
            return -1007;
         case -1005:
            return -1005;
         case -1004:
            return -1004;
         case -1003:
            return -1003;
         case -1002:
            return -1002;
         case -1001:
            return -1004;
         case -1000:
            return -1000;
         case -113:
            return -113;
         case -112:
            return -112;
         case -111:
            return -111;
         case -110:
            return -1016;
         case -38:
            return -38;
         case -22:
            return -22;
         case -19:
            return -19;
         case -12:
            return -12;
         case -1:
            return -1;
         // Unlisted codes such as -42 give Integer.MIN_VALUE.
         default:
            return Integer.MIN_VALUE;
         }
      }
   }
}
