/*
 * Defines the command line that main accepts. It has four long-only options that each take one
 * value: script and config are required, state and catalog are optional. A failed parse prints the
 * problem and usage to System.out and returns null, which makes main stop without starting Spring.
 */
package nl.talrivel.singer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CommandLineParser {

  public CommandLine getCommandLine(final String[] args) {
    // A null short name makes the option usable only as --script.
    Option option = new Option(null, true, "SCRIPT is a required argument that starts either the tap or the target");
    option.setRequired(true);
    option.setLongOpt("script");
    option.setArgName("SCRIPT");

    final Options options = new Options();
    options.addOption(option);

    option = new Option(null, true,
        "CONFIG is a required argument that points to a JSON file containing any\nconfiguration parameters the Tap needs.");
    option.setRequired(true);
    option.setLongOpt("config");
    option.setArgName("CONFIG");
    options.addOption(option);

    option = new Option(null, true,
        "STATE is an optional argument pointing to a JSON file that the. Tap can use to remember information from the previous invocation, like, for example, the point where it left off.");
    option.setRequired(false);
    option.setLongOpt("state");
    option.setArgName("STATE");
    options.addOption(option);

    option = new Option(null, true,
        "CATALOG is an optional argument pointing to a JSON file that the Tap can use to filter which streams should be synced.");
    option.setRequired(false);
    option.setLongOpt("catalog");
    option.setArgName("CATALOG");
    options.addOption(option);

    final org.apache.commons.cli.CommandLineParser parser = new DefaultParser();
    final HelpFormatter formatter = new HelpFormatter();
    CommandLine cmd = null;

    // For example, leaving out --config makes parse throw a missing-option error, and the method
    // returns null after printing help.
    try {
      cmd = parser.parse(options, args);
    } catch (final Exception e) {
      System.out.println(e.getMessage());
      // The usage line is headed "tap" in both modes.
      formatter.printHelp("tap", options);
      return null;
    }

    return cmd;
  }
}
