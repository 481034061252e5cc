<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the XML of DbUtil.getStructure into the HTML the database structure dialog shows. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/DbStructure | DbStructure">
		<html>
			<body>
				<h2>Database structure: <xsl:value-of select="@name"/> (version <xsl:value-of select="@version"/>)</h2>
				<xsl:for-each select="DbClass">
					<h3><a name="{@name}"><xsl:value-of select="@name"/></a></h3>
					<p><xsl:value-of select="@javaClass"/>, <xsl:value-of select="@instances"/> objects</p>
					<table border="1" cellspacing="0" cellpadding="2">
						<tr><th>Field</th><th>Type</th><th>Hard</th><th>Key</th><th>Persist</th><th>Relation</th></tr>
						<xsl:for-each select="Field">
							<tr>
								<td><xsl:value-of select="@name"/></td>
								<td><xsl:value-of select="@type"/></td>
								<td><xsl:value-of select="@hard"/></td>
								<td><xsl:value-of select="@key"/></td>
								<td><xsl:value-of select="@persist"/></td>
								<td><xsl:value-of select="@relation"/></td>
							</tr>
						</xsl:for-each>
					</table>
					<xsl:if test="Relation">
						<ul>
							<xsl:for-each select="Relation">
								<li><xsl:value-of select="@name"/><xsl:text> &#8594; </xsl:text><xsl:value-of select="@right"/></li>
							</xsl:for-each>
						</ul>
					</xsl:if>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
