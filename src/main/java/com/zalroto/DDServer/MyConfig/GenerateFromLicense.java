package com.zalroto.DDServer.MyConfig;

import com.zalroto.foundation.QVProperties;
import com.zalroto.license.License;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

/**
 * This class is invoked as a stand-alone from the command
 * line using the following command line arguments:
 *
 * 0 name of the file from which to read the license
 * 1 name of the file in which to store the result
 */
public class GenerateFromLicense
{
    /**
     * See class description for a description of the expected
     * arguments. If fewer than two arguments are provided,
     * GenerateFromLicense uses the property zalroto.licenseFile
     * for the license and zalroto.myconfig in the current directory.
     */
	public static void main(String[] args)
	{
        // Fewer than two arguments selects the defaults; "--help" is only recognised when at least
        // two are given.
        if (args == null ||
            args.length < 2) 
        {
            QVProperties.mergeSharedPropertiesFromClass(GenerateFromLicense.class);
            String separator =
                System.getProperty("file.separator");
            String licenseFile =
                QVProperties.getProperty("zalroto.licenseFile");
            // The output path here is always "./zalroto.myconfig", built with the platform
            // separator.
            args =
                new String[] {
                    licenseFile,
                    "." + separator + "zalroto.myconfig"
            };
        } else {
            if ("--help".equals(args[0])) {
                printUsage();
                System.exit(0);
            }
        }
		try {
			System.out.println("starting reset of " + args[1] +
                               " using license " + args[0]);
			// format is true here, so the old file is deleted instead of backed up.
			configureZalrotoMyConfig(args[0], args[1], true);
			System.out.println("reset zalroto.myconfig succeeded.");
		} catch (Throwable e) {
			System.err.println("reset zalroto.myconfig encountered the following exception:");
			e.printStackTrace();
            printUsage();
            System.exit(-1);
		}
        System.exit(0);
	}    
    
    private static void printUsage() {
        System.out.println(
            "generateFromLicense <pathToLicense> <pathTo zalroto.myconfig>");
        System.out.println(
            "defaults to generateFromLicense dds-license.txt zalroto.myconfig");
    }

	public static void configureZalrotoMyConfig(
        String licensePath,
        String myConfigPath,
        boolean format) throws Throwable
	{
		// The license capabilities decide which properties stay enabled.
		License license = new License(new File(licensePath));
		Set allowedFields = license.getCapabilities();
        File propsFile = new File(myConfigPath);

		// *** Disable my config entries not in the License. ***
		File tempMyConfigFile  = new File(
            propsFile.getParentFile(),
            "zalroto.myconfig.temp");
		PrintWriter out  = new PrintWriter(new FileWriter(tempMyConfigFile));
		BufferedReader in = new BufferedReader(new FileReader(propsFile));

		String line = in.readLine();
		while (line != null ) {
			// Only the name before the first "=" is kept; every property line is rewritten as
			// "name = 1" or "name = 0".
			int equalsSignIndex = line.indexOf("=");

			if (equalsSignIndex == -1) {
                // Lines without a property are kept as they are.
				out.println(line);
			} else {
				String propName = line.substring(0, equalsSignIndex).trim();
				
				// A name matches as written, in all lower case or in all upper case; any of the
				// three ALLFIELDS spellings enables every property. For example, capability
				// "resolution" enables "Resolution".
				if (!(allowedFields.contains(propName) ||
                      allowedFields.contains(propName.toLowerCase()) ||
                      allowedFields.contains(propName.toUpperCase()) ||
                      allowedFields.contains("ALLFIELDS") ||
                      allowedFields.contains("allfields") ||
                      allowedFields.contains("AllFields")
                    ))
                {
					if (propName.equals("IPRoutingType") ||
                        propName.equals("IPROUTINGTYPE") ||
                        propName.equals("iproutingtype"))
                    {
						// IPRoutingType is enabled only together with
						// IPRoutingMethod; otherwise the line is dropped.
						if (allowedFields.contains("IPRoutingMethod") ||
                            allowedFields.contains("IPROUTINGMETHOD") ||
                            allowedFields.contains("iproutingmethod"))
                        {
							out.println(propName + " = 1");
						}
					} else {
						out.println(propName + " = 0");
					}
				} else {
					out.println(propName + " = 1");
				}
			}
			
			line = in.readLine();
		}
		
		in.close();
		out.close();
        // With format the original is deleted; otherwise it is kept as "<name>.bak." plus a
        // ddMMyyyyHHmmss timestamp. Either way the result is named zalroto.myconfig in the same
        // directory.
        if (format) {
            propsFile.delete();
        } else {
            // Save our current zalroto.myconfig file as a dated backup.
            Date d = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
            String tempstr = dateFormat.format(d);
            String propFileName = 
                propsFile.getName() + ".bak." + tempstr;
            File saveMyconfig = new File(
                propsFile.getParentFile(),
                propFileName);
            // Removes a backup from the same second so the rename has a free target.
            saveMyconfig.delete();
            propsFile.renameTo(saveMyconfig);
        }

        // Move the temp file into place.
		tempMyConfigFile.renameTo(
            new File(tempMyConfigFile.getParentFile(),
            "zalroto.myconfig"));
    }
}
