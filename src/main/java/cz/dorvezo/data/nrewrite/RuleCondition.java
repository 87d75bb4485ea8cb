package cz.dorvezo.data.nrewrite;

/**
 * One condition of a number rewriting rule: 1 starts with, 2 does not start with, 3 equals,
 * 4 length equals, 5 shorter than, 6 longer than, 7 network type.
 */
public class RuleCondition extends RuleItem
{
}
