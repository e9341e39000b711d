/*
 * Static helpers for reading tag-based markup from a character stream and splitting it into tag
 * and text strings, decoding entities, wrapping and truncating text to a pixel width, replacing
 * substrings, parsing colors and trimming URLs. The width-based methods measure with the static
 * font, which must be assigned before they are called.
 */
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtils
{
	// splits HTML-style tags, even if they're split up on several lines!
	public static Vector splitTags(InputStreamReader stream)
	{
		Vector	lines = new Vector(32);

		String	read;
		String	temp;

		int		index;
		int		index2;

		String	cumulative = "";

		// Lines "Hi <b" and "x>there" yield "Hi ", "<b x>" and "there": a tag split over lines is
		// joined with one space, and text after the last tag carries into the next line.
		while ((read = readLine(stream)) != null)
		{
			read = read.trim();

			if (read.length() == 0)
			{
				continue;
			}

			if (cumulative.length() > 0)
			{
				cumulative += " ";
			}

			do
			{
				// look for opening braces
				if ((index = read.indexOf("<")) != -1)
				{
					temp = cumulative + read.substring(0, index);

					if (temp.length() > 0)
					{
						lines.addElement(temp);
					}

					// start the tag with its opening brace
					cumulative = "<";
					read = read.substring(index + 1);
				}

				// look for closing brace
				if ((index2 = read.indexOf(">")) != -1)
				{
					temp = cumulative + read.substring(0, index2 + 1);

					if (temp.length() > 0)
					{
						lines.addElement(temp);
					}

					// tag is complete, start a fresh string
					cumulative = "";
					read = read.substring(index2 + 1);
				}
			} while (read.indexOf("<") != -1 || read.indexOf(">") != -1);

			// remaining text should go onto cumulative string for next line
			cumulative += read;
		}

		// add cumulative string to end of list
		if (cumulative.length() > 0)
		{
			lines.addElement(cumulative);
		}

		return lines;
	}

	public static String readLine(InputStreamReader stream)
	{
		StringBuffer	buffer = new StringBuffer();
		int				read = -1;

		try
		{
			// '\n' ends the line and each '\r' is dropped. A read exception ends the line with
			// whatever was collected.
			while ((read = stream.read()) != -1)
			{
				if ((char)read == '\n')
				{
					break;
				}
				else if ((char)read != '\r')
				{
					buffer.append((char)read);
				}
			}
		}
		catch (Exception e)
		{
		}

		// if (read == -1), end of stream so break
		if (buffer.length() == 0)
		{
			// null means end of stream with nothing read. A last line lacking '\n' is returned
			// first and null comes on the next call, while a blank line returns "".
			if (read == -1)
			{
				return null;
			}
			else
			{
				return "";
			}
		}

		return buffer.toString();
	}

	public static String decodeNumericEntities(String str)
	{
		String	symbol;
		int		position;
		int		end;
		int		length;

		while ((position = str.indexOf("&#x")) != -1)
		{
			end = position;
			length = str.length();

			for (int i = position; i < length; ++i)
			{
				if (str.charAt(i) == ';')
				{
					end = i;
					break;
				}
			}

			// With no ';' after the marker the loop stops, leaving that marker and every later one
			// undecoded.
			if (end == position)
			{
				break;
			}

			symbol = str.substring(position + 3, end);
			// The "\\n" prefix is two characters that unescapeUnicode skips, so "&#x41;" becomes
			// "\\n41" and then 'A'; digits are read as exactly four hex characters.
			symbol = unescapeUnicode("\\n" + symbol);

			str = str.substring(0, position) + symbol + str.substring(end + 1);
		}

		return str;
	}

	public static String unescapeUnicode(String str)
	{
		if (str == null)
		{
			return null;
		}

		StringBuffer result = new StringBuffer();

		for (int i = 0; i < str.length(); ++i)
		{
			char ch = str.charAt(i);

			if (ch == '\\')
			{
				// At a backslash the next character is skipped, then any run of 'u', then four hex
				// digits become one char, so a backslash followed by "u0041" yields "A". With
				// fewer than four characters left the backslash is kept as is, and non-hex digits
				// make parseInt throw NumberFormatException.
				int initial = i;
				i += 2;

				while (str.length() > i && str.charAt(i) == 'u')
				{
					++i;
				}

				if (str.length() >= i + 4)
				{
					ch = (char)Integer.parseInt(str.substring(i, i + 4), 16);
					i += 3;
				}
				else
				{
					i = initial;
				}
			}

			result.append(ch);
		}

		return result.toString();
	}

	public static String decodeHtmlEntities(String str)
	{
		str = replace(str, "&copy;", "(c)");
		// "&amp;" is replaced after "&copy;" but before "&lt;" and the rest, so "&amp;lt;" ends up
		// as "<".
		str = replace(str, "&amp;", "&");
		str = replace(str, "&lt;", "<");
		str = replace(str, "&gt;", ">");
		str = replace(str, "&nbsp;", " ");
		str = replace(str, "&apos;", "'");
		str = replace(str, "&quot;", "\"");
		str = replace(str, "&#039;", "'");
		str = replace(str, "&#8226;", "\u25AA");

		return str;
	}

	public static Vector wrapText(String str, int width)
	{
		Vector list = new Vector();

		try
		{
			do
			{
				// findLineBreak returns the length of the next line, including a trailing '\n', or
				// 0 when the rest fits. A '\n' is left out of the stored line.
				int temp = findLineBreak(str, width, false);

				if (temp == 0)
				{
					list.addElement(str);
					break;
				}

				String line;

				if (str.charAt(temp - 1) == '\n')
				{
					line = str.substring(0, temp - 1);
				}
				else
				{
					line = str.substring(0, temp);
				}

				list.addElement(line);
				str = str.substring(temp, str.length());
			} while (true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return list;
	}

	private static int findLineBreak(String str, int width, boolean noBrokenWords)
	{
		int start = 0;
		int linewidth = 0;

		for (int i = 0; i < str.length(); ++i)
		{
			if (str.charAt(i) == '\n')
			{
				if (i == 0)
				{
					return start + 1;
				}
				else
				{
					return start + 2;
				}
			}

			linewidth += font.charWidth(str.charAt(i));

			// start holds the previous index, so the line ends before the overflowing character.
			// With 8-pixel characters and width 20, the third character reaches 24 and the break
			// is 2. A first character wider than width still returns 1, so every line makes
			// progress.
			if (linewidth > width)
			{
				if (noBrokenWords)
				{
					// Moves the break back to just after the nearest character below '0' or at or
					// above U+0080, such as a space.
					for (int j = start; j >= 0; --j)
					{
						if (str.charAt(j) < '0' || str.charAt(j) >= '\u0080')
						{
							start = j;
							break;
						}
					}
				}

				return start + 1;
			}

			start = i;
		}

		return 0;
	}

	public static String truncateToWidth(String str, int width)
	{
		int i = str.length();

		// Drops one trailing character at a time and returns "" when not even one character fits.
		while (font.stringWidth(str) > width)
		{
			if (--i == 0)
			{
				str = "";
				break;
			}

			str = str.substring(0, i);
		}

		return str;
	}

	public static String replace(String in, String target, String replacement, boolean ignoreCase)
	{
		if (in == null || target == null || replacement == null)
		{
			return in;
		}

		String	str = "";
		String	search = in;
		String	temp;
		int		index;

		// Matches are taken left to right without overlap. In the case-insensitive branch matching
		// uses a lowercased copy, but the copied text keeps its case, so replacing "x" with "-" in
		// "aXbx" gives "a-b-".
		if (!ignoreCase)
		{
			while ((index = search.indexOf(target)) != -1)
			{
				temp = search.substring(0, index);
				search = search.substring(index + target.length());
				str += temp + replacement;
			}
		}
		else
		{
			target = target.toLowerCase();

			while ((index = search.toLowerCase().indexOf(target)) != -1)
			{
				temp = search.substring(0, index);
				search = search.substring(index + target.length());
				str += temp + replacement;
			}
		}

		// add remaining text
		str += search;

		return str;
	}

	public static String replace(String in, String target, String replacement)
	{
		return replace(in, target, replacement, false);
	}
	
	public static int parseColor(String color)
	{
		try
		{
			if (color == null)
			{
				return 0xFFFFFF;
			}

			color = color.toLowerCase();

			if (color.equals("black"))
			{
				return 0x000000;
			}
			else if (color.equals("blue"))
			{
				return 0x0000FF;
			}
			else if (color.equals("cyan"))
			{
				return 0x00FFFF;
			}
			else if (color.equals("gray"))
			{
				return 0x808080;
			}
			else if (color.equals("green"))
			{
				return 0x00FF00;
			}
			else if (color.equals("magenta"))
			{
				return 0xFF00FF;
			}
			else if (color.equals("red"))
			{
				return 0xFF0000;
			}
			else if (color.equals("white"))
			{
				return 0xFFFFFF;
			}
			else if (color.equals("yellow"))
			{
				return 0xFFFF00;
			}
			else
			{
				// Anything not a listed name loses a leading "#" and then "0x" before it is read
				// as hex, so "#FF8000" gives 0xFF8000. A null or unparseable value falls back to
				// white.
				if (color.startsWith("#") && color.length() > 1)
				{
					color = color.substring(1);
				}

				if (color.startsWith("0x") && color.length() > 2)
				{
					color = color.substring(2);
				}

				return Integer.parseInt(color, 16);
			}
		}
		catch (Exception e)
		{
			return 0xFFFFFF;
		}
	}

	// strips the file name from the URL, keeping the directory
	public static String getDirectoryUrl(String url)
	{
		if (url == null)
		{
			return "";
		}

		if (!url.startsWith("http://"))
		{
			url = "http://" + url;
		}

		// Keeps everything up to the last '/' or '\\'. When the only slashes found are the
		// scheme's, '/' is appended to the whole URL instead.
		int i = url.length() - 1;

		while (i >= 0)
		{
			if (url.charAt(i) == '/' || url.charAt(i) == '\\')
			{
				break;
			}

			--i;
		}

		String dir = url.substring(0, i + 1);

		if (dir.equals("http://"))
		{
			dir = url + "/";
		}

		return dir;
	}

	// isolates the domain from the URL
	public static String getHostUrl(String url)
	{
		if (url == null)
		{
			return "";
		}

		if (url.startsWith("http://"))
		{
			url = url.substring(7);
		}

		int i = 0;
		int length = url.length();

		if (length == 0)
		{
			return "";
		}

		while (i < length)
		{
			if (url.charAt(i) == '/' || url.charAt(i) == '\\')
			{
				break;
			}

			++i;
		}

		String host = "";

		if (i < length)
		{
			host = url.substring(0, i + 1);
		}
		else
		{
			host = url + "/";
		}

		return "http://" + host;
	}

	public static Font	font;
}
