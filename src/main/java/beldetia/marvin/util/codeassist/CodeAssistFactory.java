package beldetia.marvin.util.codeassist;

public class CodeAssistFactory {}
