/*
 * Wraps text into trimmed lines of about 35 characters, breaking at spaces, and returns them in a
 * Vector. Newlines become spaces first, so the input is treated as one run. Null input or a bad
 * index replaces the whole result with one error message.
 */
import java.util.Vector;

public class stringConverter
{

	
	public static Vector stringToParagraph(String inputText)
	{
    	String outputText="";
    	String text="";
    	int lineNum =35;
    	int startselection=0;
    	int endselection=0;
    	Vector outputTextVector = new Vector();
    	text=inputText.replace('\n',' ');
    	boolean escape=false;
    	
    	
    	try
    	{
	    	while (!escape)
	    	{
	    		outputText="";
	    		if(!String.valueOf(lineNum).equals(" ") && lineNum<=text.length())
	    		{    			
	    			// Break at the last space in the window unless that space is the current
	    			// start; otherwise break at the next space, keeping a long word whole, or at
	    			// the text's end.
	    			if(text.substring(startselection, lineNum).lastIndexOf(" ",lineNum)!=-1 && text.lastIndexOf(" ",lineNum)!=startselection)
	    			{
	    				endselection=text.lastIndexOf(" ",lineNum);
	    			}
	    			else if(text.indexOf(" ",lineNum)!=-1)
	    			{
	    				endselection=text.indexOf(" ",lineNum);
	    			}
	    			else
	    			{
	    				endselection=text.length();
	    			}
	    				
	    			outputText=text.substring(startselection,endselection);
	    			
	    		}
	    		else
	    		{
	    			// Under 35 characters remain, so they form the last line; "aaa bbb" yields
	    			// just ["aaa bbb"].
	    			endselection=text.length();
	    			
	    			outputText=text.substring(startselection,endselection).trim();
	    			escape=true;
	    		}
	    		
	    		outputText=outputText.trim();
	    		startselection=endselection;
	    		// next line ends at most 35 characters after this line's break
	    		lineNum=endselection+35;
	    		
	    		// A blank final remainder is not added.
	    		if(!escape || outputText.length()>0)
	    			outputTextVector.addElement(outputText);	
	    		
	    	}
    	}
    	catch (NullPointerException e)
    	{
    		outputTextVector.removeAllElements();
    		outputTextVector.addElement("An error occurred during string conversion");
    	} 
    	catch (IndexOutOfBoundsException ex)
		{
    		outputTextVector.removeAllElements();
    		outputTextVector.addElement("An error occurred during string conversion");
		}

		return outputTextVector;
		
    	
	}
	
}
