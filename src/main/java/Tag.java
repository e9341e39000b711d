import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>Tag</code> class represents an XML tag, with properties of a name, and optional attributes.
 */
public class Tag {
   
   private String source;                      // the original source line
   private String name = "";                   // the tag name
   private Hashtable attributes = null;        // list of attributes (empty if no attributes)
   private int state = 0;                      // 0 not a tag, 1 opening, 2 closing, 3 self-closing

   public Tag() {
      // default constructor
   }
   
   /** 
    * Create a <code>Tag</code> from the source string. If the string is not a valid tag,
    * the state of the tag stays <code>0</code> and the tag's name is set to
    * the supplied source string. This is usually the case when dealing with free text between
    * tags.
    */
   public Tag(String source) {
      // Leaves name empty and state 0 until the source is recognised as a tag.
      this();
      this.source = source;
      
      // this seems to be a tag then parse it
      if (source.length() > 2 && (source.charAt(0) == '<') && (source.charAt(source.length()-1) == '>')) {
         // Drops the enclosing angle brackets, so "<a href=x>" is handled as "a href=x".
         source = source.substring(1,source.length()-1);
         int space = 0;
         
         // determine whether this is a closing, self-closing or opening tag
         String newText;
         // The leading slash is tested first, so a token with slashes at both ends is treated as
         // closing (state 2), not self-closing.
         if (source.charAt(0) == '/') {
            newText = source.substring(1).trim();
            this.state = 2;
         } else if (source.charAt(source.length()-1) == '/') {
            newText = source.substring(0,source.length()-1).trim();
            this.state = 3;
         } else {
            newText = source.trim();
            this.state = 1;
         }
         // look for space to separate name and attributes
         if ((space = newText.indexOf(' ')) > -1) {
            parseAttributes(newText.substring(space+1).trim());
            newText = newText.substring(0,space).trim().toLowerCase();
         }
         this.name = newText.toLowerCase();
         
      // this is not a tag, flag as unknown, with the name simply being the same source
      } else {
         name = source;
      }
   }

   /**
    * Parses name=value pairs into the attribute table, replacing any previous attributes.
    */
   public void parseAttributes(String text) {

      attributes = new Hashtable();
      String attrName = null;
      String attrValue = null;
      int quote = 0;
      int space = 0;
      
      // Each pass takes one name=value pair off the front of the text and repeats until no '='
      // remains. For example, a="x y" b=2 stores a as "x y" and b as "2".
      while ((quote = text.indexOf('=')) > -1) {
         attrName = text.substring(0,quote).trim();
         text = text.substring(quote+1).trim();
         if (text.charAt(0) == '\"') {
            // a value with no closing quote runs to the end of the text
            if (text.indexOf('\"',1) == -1) {
               text = text + '\"';
            }
            // quote is moved to the closing quote, so the cut below skips past it and the value
            // keeps its inner spaces.
            attrValue = text.substring(1,quote=text.indexOf('\"',1));
         } else {
            quote = text.indexOf(' ');
            if (quote == -1) {
               // unquoted value runs to the end of the text
               attrValue = text;
               // Setting quote to the last index makes the cut below leave an empty string, which
               // ends the loop.
               quote = text.length()-1;
            } else {
               attrValue = text.substring(0,quote);
            }
         }
         // Drops the consumed value and any following whitespace before looking for the next pair.
         text = text.substring(quote+1).trim();
         attributes.put(attrName,attrValue);
      }
   }
   
   /** 
    * Returns the name of the tag, with attributes (if any) removed.
    */
   public String getName() {
      return name;
   }
   
   /** 
    * Returns an attribute, or <code>null</code> if there attribute does not exist.
    */
   public String getAttribute(String attrName) {
      Object attrValue = null;
      if (null == attributes) {
         return null;
      }
      // Hashtable.get returns null for an absent key, which is passed back unchanged.
      if (null == (attrValue = attributes.get(attrName))) {
         return null;
      }
      return (String)attrValue;
   }
   
   /** 
    * Returns the tag state, which may be one of:
    * <pre>
    * 0 - not a tag
    * 1 - opening tag
    * 2 - closing tag
    * 3 - self-closing tag
    * </pre>
    */
   public int getState() {
      return state;
   }
   
   /** 
    * Returns a <code>String</code> dump of this tag.
    */
   public String toString() {
      StringBuffer output = new StringBuffer("Tag name=<"+name+"> state = "+state);
      if (null != attributes) {
         Object value = null;
         Enumeration keys = attributes.keys();
         while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            output.append("\n\t"+key+"=["+ (String)attributes.get(key) + "]");
         }
      }
      return output.toString();
   }
   
   /**
    * Static factory method that parses the specified input and returns a <code>Tag</code> instance if 
    * the input represents an XML tag. 
    *
    * @param input The text to be parsed.
    * @return The parsed <code>Tag</code> or <code>null</code>. 
    */
   public static Tag parse(Object input) {
   
      // Input that is not a String fails with a ClassCastException. Free text yields state 0,
      // which is reported as null.
      Tag tag = new Tag((String)input);
      if (tag.getState() == 0) {
         return null;
      }
      return tag;
   }
   
   /**
    * Static factory method that parses the lines of text supplied in the input vector.
    * This traverses all tokens and decodes HTML entities, whilst looking for matching open
    * and close tags and ignoring comments.
    * 
    * @param input A vector of XML tokens.
    * @return The vector of parsed tokens to include Tag instances and strings.
    * @throws Exception If mismatched tags occur.
    */
   public static Vector parseAll(Vector input) throws Exception {
      // This table works as a stack of open tags keyed by depth. tagInd is the top, and -1 means
      // no tag is open.
      Hashtable tagList = new Hashtable();
      Vector elements = new Vector();
      Object element = null;
      Tag tag = null;
      String text = null;
      int tagInd = -1;
      boolean inComment = false;
      Enumeration pars = input.elements();
      
      // parse each line of text and create an array of text and tags
      while (pars.hasMoreElements()) {
         // A null token is treated as empty text, which ends up as an empty string in the output.
         text = ((element = pars.nextElement()) == null) ? "" : (String)element;
         // A comment can span several tokens. Everything is skipped until a token ending in "-->",
         // and a single token can both open and close one.
         if (text.startsWith("<!--")) {
            inComment = true;
         }
         if (inComment) {
            if (text.endsWith("-->")) {
               inComment = false;
            }
            System.out.println("IGNORE: " + text);
            continue;
         }
         
         // add element from parsed string creates Token Element (either String or Tag)
         if ((null == (tag = parse(text)))) {
            elements.addElement(new String(decodeEntities(text)));
         } else {
         
            // opening tag: push it onto the stack of open tags
            if (tag.getState() == 1) {
               // Pushing overwrites whatever was left at this depth by an earlier, already closed
               // tag.
               tagList.put(new Integer(++tagInd),tag);
               elements.addElement(tag);
            } else if (tag.getState() == 2) {
               // no initial tag at all (an orphan close tag)
               if (null == (Tag)tagList.get(new Integer(tagInd))) {
                  String errorMsg = " attempted close of </"+tag.getName()+"> at root level";
                  throw new Exception(errorMsg);
               }
               // attempted closure of tag with no matching opening tag
               if (!tag.getName().equals(((Tag)tagList.get(new Integer(tagInd))).getName())) {
                  String errorMsg = " attempted close of </"+tag.getName()+"> in body of <"+((Tag)tagList.get(new Integer(tagInd))).getName()+">";
                  throw new Exception(errorMsg);
               }
               // Popping only lowers the index and leaves the old entry in place. Tags still open
               // when the input ends raise no exception.
               --tagInd;
               elements.addElement(tag);
            } else if ((tag.getState() == 3)) {
               elements.addElement(tag);
            }
         }
      }      
      return elements;
   }
   
   // decode HTML entity characters
   private static String decodeEntities(String line) {
      
      int start = 0;
      // Every '$' is removed before entity decoding, e.g. "a$b" becomes "ab".
      while ((start = line.indexOf("$")) > -1) {
         line = line.substring(0,start) + line.substring(start+1);
      }
      StringBuffer tempLine = new StringBuffer("");
      StringBuffer entity = new StringBuffer("");
      char ch = ' ';
      int length = line.length();
      boolean isEntity = false;
      for (int count=0; count<length; count++) {
         ch = line.charAt(count);
         // Characters from '&' up to and including ';' are held back and emitted only as one
         // decoded entity. If no ';' follows, the held characters are emitted as they are.
         if (isEntity) {         // buffer the entity until complete
            entity.append(ch);
            if (ch == ';') {     // decode the escape sequence
               String entityString = entity.toString();               
               // Hexadecimal character references are converted first, and the result still goes
               // through the named-entity decoding below.
               if (entityString.startsWith("&#x")) {
            	   entityString= TextUtils.decodeNumericEntities(entityString);
               }
               tempLine.append(TextUtils.decodeHtmlEntities(entityString));
               isEntity = false;
            }
         } else if (ch == '&') {
            entity = new StringBuffer();
            entity.append(ch);
            isEntity = true;
         } else {
            tempLine.append(ch);
         }
      }
      if (isEntity) {
         tempLine.append(entity.toString());
      }
      return tempLine.toString();
   }   
   
}
