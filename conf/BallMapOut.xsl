<?xml version="1.0" encoding="UTF-8"?>
<!-- Ball Map Text format of BallMapOut.xml: a header, then one line per ball with a pin. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/">
		<xsl:text>Device&#9;</xsl:text><xsl:value-of select="//Device"/><xsl:text>&#10;</xsl:text>
		<xsl:text>Ball&#9;Pin&#9;Net&#9;Personality&#10;</xsl:text>
		<xsl:for-each select="//Row/Column[@pin]">
			<xsl:value-of select="concat(../@name, @name)"/><xsl:text>&#9;</xsl:text>
			<xsl:value-of select="@pin"/><xsl:text>&#9;</xsl:text>
			<xsl:value-of select="@net"/><xsl:text>&#9;</xsl:text>
			<xsl:value-of select="@personality"/><xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
