package nl.dralevan.wgs.distribution;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import nl.dralevan.wgs.core.Logger;

public class EmailDistributor
{

	private String recipient = null;

	private String name = null;

	private int hour;

	private int minute;

	private int day;

	private File cronFile;

	/**
	 * Creates a new EmailDistributor object and reads in settings from the cron file belonging to the name.
	 * @param name name of the EmailDistributor
	 */
	public EmailDistributor(String name)
	{
		this.name = name;
		// The file path is CRONDIR/CRONPREFIX+name; the other constructor reverses this by
		// removing the prefix.
		cronFile = new File(EmailModule.CRONDIR + File.separator + EmailModule.CRONPREFIX + this.name);
		readSettings();
	}

	/**
	 * Creates a new EmailDistributor object and reads in settings from the specified cronFile.
	 * @param cronFile the cron file
	 */
	public EmailDistributor(File cronFile)
	{
		this.cronFile = cronFile;
		name = cronFile.getName().substring(EmailModule.CRONPREFIX.length());

		readSettings();
	}

	/**
	 * Read the settings from the cronfile assiociated with this distributor.
	 */
	private synchronized void readSettings()
	{
		if (!cronFile.exists())
		{

			// With no file, the defaults give midnight, day 0 and a placeholder recipient until
			// save writes a file.
			minute = 0;
			hour = 0;
			day = 0;
			recipient = "recipient@mail.example";

		} else
		{

			try
			{

				Logger.log("Reading cron file name:" + cronFile.getCanonicalPath());
				BufferedReader br = new BufferedReader(new FileReader(cronFile));
				String line;
				line = br.readLine();
				br.close();
				// A null line from an empty file makes the tokenizer throw; this is caught below
				// and logged, and the fields keep their defaults.
				StringTokenizer st = new StringTokenizer(line);
				Logger.log(line + st.countTokens());
				// Expects eight fields: minute hour day-of-month month day-of-week user command
				// recipient. Any other count leaves the fields unchanged.
				if (st.countTokens() == 8)
				{
					String temp = st.nextToken();
					Logger.log("Minutes:" + temp);
					try
					{
						minute = Integer.parseInt(temp);
					} catch (Exception e)
					{
						minute = -1;
					}
					temp = st.nextToken();
					Logger.log("Hours:" + temp);
					try
					{
						hour = Integer.parseInt(temp);
					} catch (Exception e)
					{
						hour = -1;
					}

					// The day-of-month and month fields are skipped; save always writes "*" for
					// them.
					st.nextToken();
					st.nextToken();

					temp = st.nextToken();
					Logger.log("Day of week:" + temp);

					try
					{
						day = Integer.parseInt(temp);
					} catch (Exception e)
					{
						// A non-numeric day, such as "*", maps to -1, meaning every day, which is
						// the value save writes back as "*". Minute and hour map to -1 the same way.
						day = -1;
					}
					st.nextToken();
					st.nextToken();
					// The recipient must be a single token; quoteArgument rejects whitespace so
					// that this stays true.
					recipient = unquoteArgument(st.nextToken());
					Logger.log("Recipient:" + recipient);

				}
			} catch (Exception e)
			{
				Logger.log("Error reading " + cronFile + ":" + e);
			}

		}
	}

	/**
	 * Removes this mail distributor by deleting the cronfile associated with this distributor
	 */
	public synchronized boolean remove()
	{
		Logger.log("Removing:" + cronFile);
		return cronFile.delete();
	}

	/**
	 * Saves the changes made to cron file
	 * @throws IOException
	 */
	public synchronized void save() throws IOException
	{
		StringBuffer sb = new StringBuffer();

		// -1 means every minute.
		if (minute == -1)
		{
			sb.append("* ");
		} else
		{
			sb.append(minute + " ");
		}

		// -1 means every hour.
		if (hour == -1)
		{
			sb.append("* ");
		} else
		{
			sb.append(hour + " ");
		}

		sb.append("* * ");

		// -1 means every day.
		if (day == -1)
		{
			sb.append("* ");
		} else
		{
			sb.append(day + " ");
		}

		sb.append(EmailModule.USER);
		sb.append(" ");
		sb.append(EmailModule.SENDCOMMAND);
		sb.append(" ");
		sb.append(quoteArgument(String.valueOf(recipient)));

		// FileWriter truncates the file, so an existing cron entry is replaced, not appended to.
		cronFile.createNewFile();
		BufferedWriter bw = new BufferedWriter(new FileWriter(cronFile));
		bw.write(sb.toString());

		bw.newLine();
		bw.close();
	}

	/**
	 * Quotes a value as a single shell argument for a cron command line.
	 */
	private static String quoteArgument(String value) throws IOException
	{
		// Wraps the value in single quotes. An embedded quote is written as '\'' and % as \%,
		// since cron treats a bare % as a newline. For example, a'b becomes 'a'\''b'.
		StringBuffer sb = new StringBuffer("'");
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (Character.isWhitespace(c) || Character.isISOControl(c))
			{
				// Whitespace would split the recipient into extra tokens, so readSettings would
				// find the wrong field count.
				throw new IOException("Invalid recipient: " + value);
			}
			if (c == '\'')
			{
				sb.append("'\\''");
			} else if (c == '%')
			{
				sb.append("\\%");
			} else
			{
				sb.append(c);
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * Reverses the quoting of a cron command line argument.
	 */
	private static String unquoteArgument(String value)
	{
		StringBuffer sb = new StringBuffer();
		boolean inQuote = false;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (inQuote)
			{
				if (c == '\'')
				{
					inQuote = false;
				} else if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == '%')
				{
					sb.append('%');
					i++;
				} else
				{
					sb.append(c);
				}
			} else if (c == '\'')
			{
				inQuote = true;
			} else if (c == '\\' && i + 1 < value.length())
			{
				sb.append(value.charAt(i + 1));
				i++;
			} else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the name
	 * 
	 * @return String Name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the recipient of the email.
	 * @param recipient of the email
	 */
	public void setRecipient(String recipient)
	{
		this.recipient = recipient;
	}

	/**
	 * Gets the recipient
	 * @return returns the recipient of the email
	 */
	public String getRecipient()
	{
		return recipient;
	}

	/**
	 * Sets the day of the week
	 * @param day the day to be set
	 */
	public void setDay(int day)
	{
		this.day = day;
	}
	/**
	 * Gets the day of the week
	 * @return the day
	 */
	public int getDay()
	{
		return day;
	}

	/**
	 * Sets the minute
	 * @param minute
	 */
	public void setMinute(int minute)
	{
		this.minute = minute;
	}
	/**
	 * Gets the minute
	 * @return the minute
	 */
	public int getMinute()
	{
		return minute;
	}

	/**
	 * Sets the hour
	 * @param hour
	 */
	public void setHour(int hour)
	{
		this.hour = hour;
	}
	/**
	 * Gets the hour
	 * @return the hour
	 */
	public int getHour()
	{
		return hour;
	}
}
