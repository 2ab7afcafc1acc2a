<%@ taglib uri="/WEB-INF/wa.tld" prefix="wa" %><p>show ${name} ${pre} ${post} ${wa:upperFirst(name)} ${wa:truncate(name, 2, true)}</p>
