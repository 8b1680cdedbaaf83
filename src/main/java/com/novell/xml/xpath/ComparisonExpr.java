/*
 * Implements XPath comparison rules for subclasses. Operators are ints: 0 for =, 3 or -3 for !=,
 * -2 for <, -1 for <=, 1 for >=, 2 for >, so negating a code mirrors the operator. compareOperands
 * picks the comparison from the operand types, checking node-set first, then boolean, then number,
 * then string. The node-set helpers return true as soon as one node, or one pair of nodes,
 * satisfies the operator.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public abstract class ComparisonExpr extends BooleanExpr
	implements Expression
{

    protected ComparisonExpr(Expression lhs, Expression rhs)
    {
        super(lhs, rhs);
    }

    protected boolean compareOperands(ExpressionValue lhs, ExpressionValue rhs, int op)
        throws XPathEvaluationException
    {
        boolean retval = false;
        int lt = lhs.getValueType();
        int rt = rhs.getValueType();
        // Any type code other than BOOLEAN, NUMBER and NODE_SET is compared as a string.
        if (lt == ExpressionValue.NODE_SET || rt == ExpressionValue.NODE_SET)
        {
            ExpressionValue tmp;
            int tmpType;
            // Keep the node-set on the left, mirroring the operator
            if (rt == ExpressionValue.NODE_SET && lt != ExpressionValue.NODE_SET)
            {
                tmpType = lt;
                lt = rt;
                rt = tmpType;
                tmp = lhs;
                lhs = rhs;
                rhs = tmp;
                // Swapping operands needs the mirrored operator: 5 > set (op 2) becomes set < 5
                // (op -2); = stays 0 and 3 becomes -3, still meaning !=.
                op = -op;
            }
            switch (rt)
            {
            case ExpressionValue.BOOLEAN:
                // A node-set against a boolean is decided by the set's own boolean conversion, not
                // node by node.
                retval = compareBooleans(lhs.getBooleanValue(), rhs.getBooleanValue(), op);
                break;

            case ExpressionValue.NUMBER:
                retval = compareNodeSetAndNumber(lhs.getNodeSetValue(), rhs.getNumberValue(), op);
                break;

            default:
                // Any other right-hand type, strings included, is compared against each node's
                // text.
                retval = compareNodeSetAndString(lhs.getNodeSetValue(), rhs.getStringValue(), op);
                break;

            case ExpressionValue.NODE_SET:
                retval = compareNodeSets(lhs.getNodeSetValue(), rhs.getNodeSetValue(), op);
                break;
            }
        } else
        if (lt == ExpressionValue.BOOLEAN || rt == ExpressionValue.BOOLEAN)
            retval = compareBooleans(lhs.getBooleanValue(), rhs.getBooleanValue(), op);
        else
        if (lt == ExpressionValue.NUMBER || rt == ExpressionValue.NUMBER)
            retval = compareNumbers(lhs.getNumberValue(), rhs.getNumberValue(), op);
        else
        if (op == 0 || op == 3 || op == -3)
            retval = compareStrings(lhs.getStringValue(), rhs.getStringValue(), op);
        else
            retval = compareNumbers(lhs.getNumberValue(), rhs.getNumberValue(), op);
        return retval;
    }

    protected boolean compareNodeSets(NodeSet lhs, NodeSet rhs, int op)
    {
        boolean retval = false;
        // If either set is empty the result is false for every operator.
        if (!lhs.isEmpty() && !rhs.isEmpty())
        {
            Node node1 = lhs.first();
            while (node1 != null) 
            {
                String value1 = XPathUtil.getNodeValue(node1);
                // rhs.first() restarts the inner set for each outer node, so the work grows with
                // the product of the two sizes.
                for (Node node2 = rhs.first(); node2 != null;)
                {
                    String value2 = XPathUtil.getNodeValue(node2);
                    if (compareTextValues(value1, value2, op))
                    {
                        retval = true;
                        break;
                    }
                    node2 = rhs.next();
                }

                if (retval)
                    break;
                node1 = lhs.next();
            }
        }
        return retval;
    }

    protected boolean compareNodeSetAndString(NodeSet lhs, String rhs, int op)
    {
        boolean retval = false;
        if (!lhs.isEmpty())
        {
            Node node;
            for (node = lhs.first(); node != null;)
            {
                String lhsValue = XPathUtil.getNodeValue(node);
                if (compareTextValues(lhsValue, rhs, op))
                {
                    retval = true;
                    break;
                }
                node = lhs.next();
            }

        }
        return retval;
    }

    protected boolean compareNodeSetAndNumber(NodeSet lhs, double rhs, int op)
    {
        boolean retval = false;
        if (!lhs.isEmpty())
        {
            Node node;
            for (node = lhs.first(); node != null;)
            {
                // A node value that is not numeric text is treated as NaN.
                Double dLhs = new Double(NumberValue.convertToNumber(XPathUtil.getNodeValue(node)));
                if (compareNumbers(dLhs.doubleValue(), rhs, op))
                {
                    retval = true;
                    break;
                }
                node = lhs.next();
            }

        }
        return retval;
    }

    protected boolean compareBooleans(boolean lhs, boolean rhs, int op)
    {
        // Booleans compare as 1 and 0, so true > false holds and true <= false does not.
        int iLhs = lhs ? 1 : 0;
        int iRhs = rhs ? 1 : 0;
        if (op == -3 || op == 3)
            return iLhs != iRhs;
        if (op == -2)
            return iLhs < iRhs;
        if (op == -1)
            return iLhs <= iRhs;
        if (op == 0)
            return iLhs == iRhs;
        if (op == 1)
            return iLhs >= iRhs;
        if (op == 2)
            return iLhs > iRhs;
        else
            return false;
    }

    protected boolean compareNumbers(double lhs, double rhs, int op)
    {
        // Java double comparisons with NaN are false except !=, so a NaN operand fails every
        // operator except !=.
        if (op == -3 || op == 3)
            return lhs != rhs;
        if (op == -2)
            return lhs < rhs;
        if (op == -1)
            return lhs <= rhs;
        if (op == 0)
            return lhs == rhs;
        if (op == 1)
            return lhs >= rhs;
        if (op == 2)
            return lhs > rhs;
        else
            return false;
    }

    protected boolean compareStrings(String lhs, String rhs, int op)
    {
        // String.compareTo orders by UTF-16 code unit, not by locale.
        int result = lhs.compareTo(rhs);
        if (op == -3 || op == 3)
            return result != 0;
        // A negative result means lhs sorts first, which satisfies < and <=.
        if (result < 0)
            return op < 0;
        if (result > 0)
            return op > 0;
        // Equal strings satisfy =, <= and >=.
        if (result == 0)
            return op == -1 || op == 0 || op == 1;
        else
            return false;
    }

    private boolean compareTextValues(String lhs, String rhs, int op)
    {
        // Equality tests compare node text directly; ordering tests convert both texts to numbers
        // first, and non-numeric text becomes NaN.
        if (op == 0 || op == 3 || op == -3)
            return compareStrings(lhs, rhs, op);
        return compareNumbers(NumberValue.convertToNumber(lhs), NumberValue.convertToNumber(rhs), op);
    }
}
