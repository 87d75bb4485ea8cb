package cz.dorvezo.data.nrewrite;

/**
 * One action of a number rewriting rule: 1 replace with, 2 prepend, 3 append, 4 try others,
 * 6 override dial-out account, 8 override dial action (the param is a DialAction name).
 */
public class RuleAction extends RuleItem
{
}
