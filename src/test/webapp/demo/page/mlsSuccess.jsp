<%@ taglib uri="/WEB-INF/wa.tld" prefix="wa" %>[<wa:mls id="hello">Bonjour {name}<wa:param name="name" value="Bob" /></wa:mls>][<wa:mls id="bye">Salut</wa:mls>][<wa:mls id="bye" />]
