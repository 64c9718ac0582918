/*
 * Splits one command string into ordered properties, options and plain arguments, using a
 * StreamTokenizer with its default syntax. The constructor walks the tokens once. A '-' followed
 * by a word starts a named entry with an optional "=value", and a leading capital D alone decides
 * whether that entry is a property or an option. Other words, quoted strings and numbers become
 * arguments. listProperties and listVector format the results for logging, and main runs a sample
 * line through the parser.
 */
package uk.co.zentebex.util;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The command line is separated into:
 * 
 * 1) properties are found between "-D" and "="
 * 2) options other than properties are found between "-" and "="
 * 3) arguments are elements that aren't options or properties
 * Options need to be interpreted by the command handler.
 */
public class ParsedCommandLine
{
    private static final String CLASS_NAME = ParsedCommandLine.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);


    /* Map of all (key,value) properties defined by "-D" elements on the command line */
    public LinkedHashMap<String, String> properties;
    /* Map of all (key,value) options defined by other elements on the command line */
    public LinkedHashMap<String, String> options;
    /**
     * Plain arguments in command-line order; numbers are stored in %g form.
     */
    public List<String> arguments;

    public ParsedCommandLine(String commandLine)
    {
        this.properties = new LinkedHashMap<String, String>();
        this.options = new LinkedHashMap<String, String>();
        this.arguments = new ArrayList<String>();

        commandLine = commandLine.trim();

        // The default StreamTokenizer syntax applies: letters form words, '"' and '\'' quote
        // strings and process backslash escapes inside them, digits, '.' and '-' parse as numbers,
        // and '/' starts a comment that runs to the end of the line.
        StreamTokenizer sTokenizer = new StreamTokenizer(new StringReader(
                commandLine));
        while (true)
        {
            try
            {
                sTokenizer.nextToken();
                if (sTokenizer.ttype == StreamTokenizer.TT_EOF
                        || sTokenizer.ttype == StreamTokenizer.TT_EOL)
                {
                    break;
                }
                // A lone '-' token appears only when the next character is not a digit or '.', so
                // "-5" arrives as the number -5 and becomes an argument instead.
                if (sTokenizer.ttype == '-')
                {
                    sTokenizer.nextToken();
                    if (sTokenizer.ttype == StreamTokenizer.TT_WORD)
                    {
                        String name = sTokenizer.sval;
                        String value = "";
                        sTokenizer.nextToken();
                        if (sTokenizer.ttype == '=')
                        {
                            sTokenizer.nextToken();
                            if (sTokenizer.ttype == '"'
                                    || sTokenizer.ttype == StreamTokenizer.TT_WORD)
                            {
                                value = sTokenizer.sval;
                            }
                            else
                            {
                                // A value that is neither a word nor a quoted string is pushed
                                // back. So "-n=5" gives option n with value "" plus the argument
                                // "5.00000".
                                sTokenizer.pushBack();
                            }
                        }
                        else
                        {
                            // Without '=', the token is pushed back so it is read again as the
                            // next item, and the value stays "".
                            sTokenizer.pushBack();
                        }
                        // Any name starting with capital D becomes a property with the D dropped,
                        // so -Dfood=bagel gives food=bagel; other names are kept whole as options.
                        // A repeated name replaces the earlier value.
                        if (name.startsWith("D"))
                        {
                            properties.put(name.substring(1), value);
                        }
                        else
                        {
                            options.put(name, value);
                        }
                    }
                }
                else
                {
                    if (sTokenizer.ttype == StreamTokenizer.TT_WORD
                            || sTokenizer.ttype == '"')
                    {
                        arguments.add(sTokenizer.sval);
                    }
                    else if (sTokenizer.ttype == StreamTokenizer.TT_NUMBER)
                    {
                        // %g prints six significant digits, so 3 becomes "3.00000".
                        arguments.add(String.format("%g", sTokenizer.nval));
                    }
                }
            }
            catch (IOException e)
            {
                logger.severe(String.format(
                        "parsing command from socket failed ex=%s",
                        e.getMessage()));
            }
        }
    }

    /**
     * Used to simplify debug statements.
     * 
     * @param properties map to list
     */
    public static String listProperties(
            LinkedHashMap<String, String> properties)
    {
        StringBuilder sb = new StringBuilder();
        // Each entry becomes key="value" on its own line, in insertion order.
        for (Map.Entry<String, String> ent : properties.entrySet())
        {
            sb.append(ent.getKey() + "=\"" + ent.getValue() + "\"" + '\n');
        }
        return sb.toString();
    }

    /**
     * Used to simplify debug statements.
     * 
     * @param args list to list
     */
    public static String listVector(List<?> args)
    {
        StringBuilder sb = new StringBuilder();
        // Each element becomes index: "value" on its own line, counting from 0.
        for (int i = 0; i < args.size(); i++)
        {
            sb.append(String.format("%d: \"%s\"\n", i, args.get(i)));
        }
        return sb.toString();
    }

    /**
     * Only for testing
     * 
     * @param args
     */
    public static void main(String[] args)
    {
        String inputStr = "import -colour=red -Dfood=bagel \"C:a\\b\\c\" -test=acid -Dcoordinates=\"21.12,34.43,0.0\" -Dname=jordan -Dcomment=\"a comment with spaces\" -reverse";
        logger.info("== Original Command Line ==\n" + inputStr + "\n============\n");
        // Each backslash is doubled because the tokenizer treats a backslash inside quotes as an
        // escape. After parsing, the quoted path holds single backslashes again.
        inputStr = inputStr.replaceAll("\\\\", "\\\\\\\\");
        logger.info("== Escaped Command Line ==\n" + inputStr + "\n============\n");
        ParsedCommandLine pcl = new ParsedCommandLine(inputStr);
        logger.info("== Arguments ==\n" + listVector(pcl.arguments));
        logger.info("== Options ==\n" + listProperties(pcl.options));
        logger.info("== Properties ==\n" + listProperties(pcl.properties));
    }

}
