// Stand-in for the directory client library (novell.jclient): a class definition with the
// inherited attributes included (characteristics: 1 container, 2 effective, 0x20 auxiliary).
package novell.jclient;

public class JCClassDef
{
	private String name;
	private long characteristics;
	private String[] naming;
	private String[] mandatory;
	private String[] optional;

	public JCClassDef(String name, long characteristics, String[] naming, String[] mandatory, String[] optional)
	{
		this.name = name;
		this.characteristics = characteristics;
		this.naming = naming;
		this.mandatory = mandatory;
		this.optional = optional;
	}

	public String getName()
	{
		return name;
	}

	public long getCharacteristics()
	{
		return characteristics;
	}

	public String[] getMandatoryAttributes()
	{
		return mandatory;
	}

	public String[] getOptionalAttributes()
	{
		return optional;
	}

	public String[] getNamingAttributes()
	{
		return naming;
	}
}
