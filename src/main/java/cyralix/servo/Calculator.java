/*
 * Evaluates arithmetic written in a string by rewriting it. evaluate picks one operator and
 * evaluates the operands beside it recursively. It splices the float result back into the text and
 * evaluates the new string, until Float.parseFloat accepts it. lastOperatorIndex and
 * nextOperatorIndex find where operands start and end.
 */
package cyralix.servo;

import android.util.Log;

public class Calculator {
/**
 * Recursive evaluator over the string with all whitespace removed. The order of checks sets
 * precedence: parentheses first, then "*" and "/" from the left, then "-", "+". Malformed input
 * yields 0 rather than an exception.
 */
public static float evaluate(String exp0){
String exp = exp0.replaceAll("\\s+","");
System.out.println("exp="+exp);
float result;
try {
    result = Float.parseFloat(exp);
} catch(Exception e){
    Log.e("PARSE FLOAT", "Exception thrown: "+e.toString());
    result = 0;
}
// Only a nonzero parse returns here. "0", "0.0" and unparsable text go on to the operator checks.
if(result!=0){
    return result;
}
    int ind = exp.indexOf("(");
    if(ind!=-1){
        int ind2 = exp.indexOf(")");
        if(ind2!=-1){
            // A depth counter finds the parenthesis that matches the first "(". In "(1+(2))*3" the
            // count rises to 2 at index 3 and falls to 0 at index 6, so ind2 becomes 6.
            int i=ind+1;
            int count = 1;
            while(i<exp.length()) {
                if(exp.charAt(i)=='(') count++;
                if(exp.charAt(i)==')') {
                    count--;
                    if(count==0){
                        ind2=i;
                        break;
                    }
                }
                i++;
            }
            if(!(count==0)){
                return 0;
            }
            // The inner value is spliced in as float text, so "2*(1+2)" is evaluated again as
            // "2*3.0".
            return evaluate(exp.substring(0, ind) + evaluate(exp.substring(ind+1, ind2)) + exp.substring(ind2 + 1));
        } else return 0;
    }
    ind = exp.indexOf("*");
    // A "/" before the first "*" sends control to the division branch, which keeps left-to-right
    // order: "8/2*4" becomes "4.0*4".
    if(exp.indexOf("/")!=-1 && exp.indexOf("/")<ind) ind = -1;
    if(ind!=-1){
        // ind0 is the operator just before the left operand, or -1 when that operand starts the
        // string.
        int ind0 = lastOperatorIndex(exp.substring(0,ind));
        int ind2 = nextOperatorIndex(exp, ind+1);
        // An operator right after "*" is the sign of the right operand. In "2*-3" the search
        // restarts past the "-" and finds nothing, so the right operand is "-3".
        if(ind2==ind+1){
            ind2=nextOperatorIndex(exp, ind+2);
        }
        if (ind2==-1){
            ind2 = exp.length();
        }
        System.out.println("ind=" + ind + " ind0=" + ind0 + " ind2=" + ind2);
        System.out.println(exp.substring(ind0+1, ind) + " multiplied by "+
 exp.substring(ind+1,ind2));

        String exp2=exp.substring(0, ind0+1)+evaluate(exp.substring(ind0+1, ind)) *
                evaluate(exp.substring(ind + 1, ind2)) + exp.substring(ind2);
        System.out.println(exp2);
        return evaluate(exp2);
    }
    ind = exp.indexOf("/");
    if(ind!=-1){
        int ind0 = lastOperatorIndex(exp.substring(0,ind));
        int ind2 = nextOperatorIndex(exp, ind+1);
        if(ind2==ind+1){
            ind2=nextOperatorIndex(exp, ind+2);
        }
        if (ind2==-1){
            ind2 = exp.length();
        }
        System.out.println("ind=" + ind + " ind0=" + ind0 + " ind2=" + ind2);
        System.out.println(exp.substring(ind0+1, ind) + " divided by "+
 exp.substring(ind+1,ind2));

        String exp2=exp.substring(0, ind0+1)+evaluate(exp.substring(ind0+1, ind)) /
                evaluate(exp.substring(ind + 1, ind2)) + exp.substring(ind2);
        System.out.println(exp2);
        return evaluate(exp2);
    }
    ind = exp.indexOf("-");
    if(ind!=-1){
        int ind2 = nextOperatorIndex(exp, ind+1);
        // An operator right after "-" is the sign of the right operand, as in "2--3".
        if(ind2==ind+1){
            ind2=nextOperatorIndex(exp, ind+2);
        }
        if (ind2!=-1){
            // The rest of the string, starting at the operator at ind2, is prefixed with "0" so
            // its sign is kept. "5-2+1" gives 5 - 2 + evaluate("0++1"), which is 4.
            return evaluate(exp.substring(0, ind))-evaluate(exp.substring(ind+1, ind2)) +
 evaluate("0+"+exp.substring(ind2));
        } else {
            return evaluate(exp.substring(0, ind))-evaluate(exp.substring(ind+1));
        }
    }
    ind = exp.indexOf("+");
    if(ind!=-1){
        return evaluate(exp.substring(0, ind))+evaluate(exp.substring(ind+1));
    }

    return 0;
}
/**
 * Returns the largest index in s of "(", "*", "/", "-" or "+". Only positions above 0 count, so a
 * leading sign as in "-3" gives -1.
 */
public static int lastOperatorIndex(String s){
    int[] ia = new int[5];
    ia[0] = s.lastIndexOf("(");
    ia[1] = s.lastIndexOf("*");
    ia[2] = s.lastIndexOf("/");
    ia[3] = s.lastIndexOf("-");
    ia[4] = s.lastIndexOf("+");
    int highest = -1;
    for(int i=0; i<ia.length; i++){
        if( (highest==-1 && ia[i]>0) || (highest>0 && ia[i]>0 && ia[i]>highest) ){
            highest = ia[i];
        }
    }
    return highest;
}
/**
 * Returns the smallest index at or after offset of any of the five characters, ignoring index 0,
 * or -1 when none occurs.
 */
public static int nextOperatorIndex(String s, int offset){
    int[] ia = new int[5];
    ia[0] = s.indexOf("(", offset);
    ia[1] = s.indexOf("*", offset);
    ia[2] = s.indexOf("/", offset);
    ia[3] = s.indexOf("-", offset);
    ia[4] = s.indexOf("+", offset);
    int lowest = -1;
    for(int i=0; i<ia.length; i++){
        if( (lowest==-1 && ia[i]>0) || (lowest>0 && ia[i]>0 && ia[i]<lowest) ){
            lowest = ia[i];
        }
    }
    return lowest;
}
}
